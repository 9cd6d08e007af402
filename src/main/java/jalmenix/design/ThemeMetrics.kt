package jalmenix.design

import kotlinx.serialization.Serializable

/**
 * Theme layout primitives.
 */
@Serializable
data class ThemeMetrics(
    val screenInset: Int,
    val cardInset: Int,
    val cardRadius: Int,
    val touchTarget: Int,
)
