/*
 * Serializable record of an integer amount with a label, a time and the id of its wallet.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class Entry(
    val id: String,
    val amount: Int,
    val label: String,
    val time: Long,
    val walletId: String
)
