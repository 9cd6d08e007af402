package jalmenix.design

import kotlinx.serialization.Serializable

/**
 * Theme palette; every color is kept as a string.
 */
@Serializable
data class ThemeColors(
    val canvas: String,
    val surface: String,
    val ink: String,
    val muted: String,
    val accent: String,
    val onAccent: String,
    val accentHover: String,
    val accentSoft: String,
    val apricot: String,
    val sand: String,
    val line: String,
    val outline: String,
    val good: String,
    val goodSoft: String,
    val warn: String,
    val warnSoft: String,
    val bad: String,
    val badSoft: String,
    val showcaseText: String,
    val showcasePanel: String,
    val showcaseOutline: String,
    val ticketOutline: String,
)
