/*
 * Groups a theme's text styles into one serializable typography set.
 */
package jalmenix.design

import kotlinx.serialization.Serializable

/**
 * When omitted, hero copies display and stamp copies small, including during deserialization.
 */
@Serializable
data class ThemeTypography(
    val display: ThemeText,
    val title: ThemeText,
    val body: ThemeText,
    val small: ThemeText,
    val hero: ThemeText = display,
    val stamp: ThemeText = small,
)
