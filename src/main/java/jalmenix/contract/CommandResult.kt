/*
 * Serializable result carrying an optional id and invitation, each null unless set.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class CommandResult(
    val id: String? = null,
    val invitation: String? = null
)
