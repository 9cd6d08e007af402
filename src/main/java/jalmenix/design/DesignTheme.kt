/*
 * Turns semantic paper roles and action kinds into paints built from a theme's colors. DesignTheme
 * holds serializable theme data, and paint and actionPaint delegate to the ThemeColors extensions.
 * Their exhaustive when expressions need a branch for every enum entry.
 */
package jalmenix.design

import kotlinx.serialization.Serializable

/**
 * Paper, board and feedback have defaults, so decoded data may omit them; every other field must
 * be present.
 */
@Serializable
data class DesignTheme(
    val schemaVersion: Int,
    val id: String,
    val colors: ThemeColors,
    val spacing: List<Int>,
    val metrics: ThemeMetrics,
    val type: ThemeTypography,
    val texture: ThemeTexture,
    val paper: PaperMetrics = PaperMetrics(),
    val board: PaperBoard = PaperBoard(),
    val feedback: ThemeFeedback = ThemeFeedback()
) {
    fun paint(role: PaperRole): PaperPaint = colors.paint(role)

    fun actionPaint(action: PaperAction): PaperPaint = colors.actionPaint(action)
}

/**
 * ROW matches PERSON and NOTE matches VOUCHER; only TICKET sets topRule.
 */
fun ThemeColors.paint(role: PaperRole): PaperPaint = when (role) {
    PaperRole.ROW -> PaperPaint(ink, canvas, outline, torn = false, bottomRule = true)
    PaperRole.NOTE -> PaperPaint(accent, accentSoft, accent)
    PaperRole.TICKET -> PaperPaint(ink, apricot, accent, topRule = true, bottomRule = true)
    PaperRole.VOUCHER -> PaperPaint(accent, accentSoft, accent)
    PaperRole.PERSON -> PaperPaint(ink, canvas, outline, torn = false, bottomRule = true)
    PaperRole.GOOD -> PaperPaint(good, goodSoft, good)
    PaperRole.WARN -> PaperPaint(warn, warnSoft, warn)
    PaperRole.BAD -> PaperPaint(bad, badSoft, bad)
}

fun ThemeColors.actionPaint(action: PaperAction): PaperPaint = when (action) {
    PaperAction.PRIMARY -> PaperPaint(onAccent, accent, accent)
    PaperAction.SECONDARY -> PaperPaint(accent, canvas, outline, torn = false)
    PaperAction.DESTRUCTIVE -> PaperPaint(bad, badSoft, bad, torn = false)
}
