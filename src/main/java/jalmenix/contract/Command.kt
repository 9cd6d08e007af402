/*
 * Serializable command: an Operation plus an optional id and string fields, both defaulting empty.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class Command(
    val operation: Operation,
    val id: String? = null,
    val fields: Map<String, String> = emptyMap()
)
