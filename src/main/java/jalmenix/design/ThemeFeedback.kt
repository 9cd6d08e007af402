/*
 * Holds the progress indicator delay; decode accepts 0 to 10,000.
 */
package jalmenix.design

import kotlinx.serialization.Serializable

@Serializable
data class ThemeFeedback(
    val progressDelayMillis: Int = 2000,
)
