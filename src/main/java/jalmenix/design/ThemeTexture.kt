/*
 * Serializable texture settings for a theme, with separate dark and light opacities.
 */
package jalmenix.design

import kotlinx.serialization.Serializable

/**
 * When decoding, missing asset, tileSize and opacity fields take the defaults declared below.
 */
@Serializable
data class ThemeTexture(
    val darkOpacity: Double,
    val lightOpacity: Double,
    val firstRepeat: List<Int>,
    val secondRepeat: List<Int>,
    val asset: String? = null,
    val tileSize: Int = 408,
    val opacity: Double = 0.43,
)
