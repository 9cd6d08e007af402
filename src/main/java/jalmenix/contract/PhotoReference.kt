/*
 * Wraps a single id string in a data class that kotlinx.serialization can encode and decode.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class PhotoReference(
    val id: String,
)
