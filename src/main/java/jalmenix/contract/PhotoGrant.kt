/*
 * Holds one grant string in a data class that kotlinx.serialization can encode and decode.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class PhotoGrant(
    val grant: String,
)
