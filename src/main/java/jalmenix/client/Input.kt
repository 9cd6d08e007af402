/*
 * Describes one form field: key, label, input type, prefilled value and options.
 */
package jalmenix.client

data class Input(
    val key: String,
    val label: String,
    val type: String = "text",
    val value: String = "",
    val options: List<Option> = emptyList(),
)
