/*
 * Serializable person record; avatar and balance are optional and default to null.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class Person(
    val id: String,
    val name: String,
    val role: String,
    val avatar: String? = null,
    val balance: Int? = null,
)
