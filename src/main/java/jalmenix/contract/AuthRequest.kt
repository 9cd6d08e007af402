/*
 * Serializable authentication request with kind and value; code defaults to empty when omitted.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class AuthRequest(
    val kind: String,
    val value: String,
    val code: String = ""
)
