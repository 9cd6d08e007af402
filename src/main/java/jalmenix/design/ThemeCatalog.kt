/*
 * Parses theme JSON into a DesignTheme and rejects values outside fixed ranges. decode runs its
 * require checks group by group, so the thrown message names the first group that fails. The
 * default theme is the bundled JSON run through the same decode once, on first use, and
 * defaultTheme returns that cached value.
 */
package jalmenix.design

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ThemeCatalog {
    /**
     * Unknown keys are skipped, so extra fields in a theme file do not fail parsing.
     */
    private val format = Json { ignoreUnknownKeys = true }
    private val hex = Regex("#[0-9a-fA-F]{6}")

    /**
     * Built on first access; if the bundled JSON fails a check, that first access throws.
     */
    val default by lazy {
        decode(bundledThemeJson)
    }

    fun defaultTheme(): DesignTheme = default

    /** Parses a theme and checks every value range, throwing IllegalArgumentException on the first invalid group. */
    fun decode(json: String): DesignTheme {
        val theme = format.decodeFromString<DesignTheme>(json)
        require(theme.schemaVersion == 1) { "Unsupported theme version" }
        require(theme.id.isNotBlank()) { "Theme identifier is missing" }
        // Re-encoding colors to a JSON object lets every color property be checked without listing
        // them: "#1A2B3C" passes, while "#FFF" or "1A2B3C" fails.
        val colors = format.encodeToJsonElement(ThemeColors.serializer(), theme.colors).jsonObject.values
        require(colors.all { hex.matches(it.jsonPrimitive.content) }) { "Theme colors must be six-digit RGB values" }
        val metrics = theme.metrics
        // touchTarget has a higher floor, so 40 fails here even though 40 is a valid cardInset.
        require(listOf(metrics.screenInset, metrics.cardInset, metrics.cardRadius).all { it in 1..128 } && metrics.touchTarget in 48..128) { "Invalid component dimensions" }
        // [4, 8, 16] passes; [4, 8] fails for having fewer than three steps.
        require(theme.spacing.size >= 3 && theme.spacing.all { it in 1..128 }) { "Invalid spacing scale" }
        require(theme.feedback.progressDelayMillis in 0..10_000) { "Invalid progress indicator delay" }
        val type = theme.type
        val board = theme.board
        (listOf(type.hero, type.display, type.title, type.body, type.small, type.stamp) + listOf(board.heading, board.name, board.section, board.task, board.deadline, board.amount, board.currency, board.stamp, board.tab)).forEach {
            // Each style from both lists must fit its line, so size 16 with lineHeight 14 fails.
            require(it.size in 12..96 && it.size <= it.lineHeight && it.lineHeight in 12..128 && it.family in setOf("system", "serif")) { "Invalid typography metrics" }
        }
        // The asset is optional, but when present it must be a lowercase name ending in .png; each
        // repeat needs exactly two values.
        require(theme.texture.opacity in 0.0..1.0 && theme.texture.darkOpacity in 0.0..1.0 && theme.texture.lightOpacity in 0.0..1.0 && theme.texture.tileSize in 80..1024 && theme.texture.asset.let { it == null || it.matches(Regex("[a-z0-9-]+\\.png")) } && listOf(theme.texture.firstRepeat, theme.texture.secondRepeat).all { it.size == 2 && it.all { value -> value in 1..128 } }) { "Invalid texture settings" }
        val paper = theme.paper
        require(paper.maxContentWidth in 280..1200 && paper.rowHeight in 48..128 && paper.stampIconSize in 16..96 && paper.rewardIconSize in 32..96 && paper.outlineWidth in 1..4 && paper.tabIndicatorWidth in 12..80 && paper.tabIndicatorHeight in 1..6 && paper.edgeSteps in 4..60 && paper.edgeDepth in 0..8 && paper.statusAngle in -10..10 && paper.ruleOpacity in 0.0..1.0) { "Invalid paper component metrics" }
        require(listOf(board.avatarSize, board.bellSize, board.taskIconSize, board.rowHeight, board.amountRuleHeight, board.rewardWidth, board.ticketWidth, board.ticketHeight, board.ticketIconSize, board.sectionGap, board.headerGap, board.noteHeight, board.foldSize).all { it in 8..180 } && board.headerInlineWidth in 280..540 && board.perforationInset in 0..20 && board.edgeDepth in 1..10 && board.shadowDepth in 0..10 && board.stampAngle in -15..15 && board.stampStroke in 1..4) { "Invalid task board metrics" }
        return theme
    }
}
