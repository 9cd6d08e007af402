/*
 * Serializable error payload: message, code defaulting to "error", optional current price.
 */
package jalmenix.contract

import kotlinx.serialization.Serializable

@Serializable
data class Failure(
    val message: String,
    val code: String = "error",
    val currentPrice: Int? = null,
)
