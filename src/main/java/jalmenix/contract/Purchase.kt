/*
 * Serializable purchase record; description defaults to empty, and photo and icon default to null,
 * so decoded input may omit them.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class Purchase(
    val id: String,
    val title: String,
    val price: Int,
    val status: String,
    val participants: List<String>,
    val description: String = "",
    val photo: String? = null,
    val icon: String? = null,
)
