/*
 * Serializable authentication reply: access and refresh default to empty, demoCode to null when
 * absent.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class AuthResponse(
    val access: String = "",
    val refresh: String = "",
    val demoCode: String? = null
)
