package jalmenix.design

import kotlinx.serialization.Serializable

/**
 * Text primitive.
 */
@Serializable
data class ThemeText(
    val size: Int,
    val lineHeight: Int,
    val family: String = "system",
)
