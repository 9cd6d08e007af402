package jalmenix.client

/** One command a Screen may invoke. */
data class UiAction(
    val label: String,
    val key: String,
    val id: String = "",
    val parameters: Map<String, String> = emptyMap(),
)
