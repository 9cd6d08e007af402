/*
 * Serializable timestamped record that links a target and an item, with a label and a read flag.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class Event(
    val id: String,
    val label: String,
    val time: Long,
    val target: String,
    val item: String,
    val read: Boolean
)
