package jalmenix.design

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object ThemeCatalog {
    /**
     * Unknown keys are skipped, so a theme with extra fields still decodes.
     */
    private val format = Json { ignoreUnknownKeys = true }
    /**
     * Only '#' plus exactly six hex digits of either case; short or alpha forms like "#FFF" or
     * "#FF000000" fail.
     */
    private val hex = Regex("#[0-9a-fA-F]{6}")

    /**
     * Parsed and validated once, on first access, so a bad embedded theme throws there rather than
     * at class load.
     */
    val default by lazy {
        decode("{\n  \"schemaVersion\": 1,\n  \"id\": \"mint-paper\",\n  \"colors\": {\n    \"canvas\": \"#FFF8ED\",\n    \"surface\": \"#FFFFFF\",\n    \"ink\": \"#262E24\",\n    \"muted\": \"#4C6257\",\n    \"accent\": \"#005C52\",\n    \"onAccent\": \"#FFFFFF\",\n    \"accentHover\": \"#004E47\",\n    \"accentSoft\": \"#DFF1DC\",\n    \"apricot\": \"#FFDDBD\",\n    \"sand\": \"#FFF0C9\",\n    \"line\": \"#D7DED1\",\n    \"outline\": \"#7E9387\",\n    \"good\": \"#175E42\",\n    \"goodSoft\": \"#E1F4E9\",\n    \"warn\": \"#65450E\",\n    \"warnSoft\": \"#FFF0CD\",\n    \"bad\": \"#872B3A\",\n    \"badSoft\": \"#FBE6EA\",\n    \"showcaseText\": \"#E5F7ED\",\n    \"showcasePanel\": \"#04776B\",\n    \"showcaseOutline\": \"#68B7A3\",\n    \"ticketOutline\": \"#BE7754\"\n  },\n  \"spacing\": [4, 8, 12, 16, 24, 32],\n  \"metrics\": {\n    \"screenInset\": 16,\n    \"cardInset\": 16,\n    \"cardRadius\": 16,\n    \"touchTarget\": 48\n  },\n  \"feedback\": {\n    \"progressDelayMillis\": 2000\n  },\n  \"type\": {\n    \"hero\": { \"size\": 38, \"lineHeight\": 43, \"family\": \"serif\" },\n    \"display\": { \"size\": 28, \"lineHeight\": 34, \"family\": \"serif\" },\n    \"title\": { \"size\": 20, \"lineHeight\": 26, \"family\": \"serif\" },\n    \"body\": { \"size\": 16, \"lineHeight\": 24 },\n    \"small\": { \"size\": 14, \"lineHeight\": 20 },\n    \"stamp\": { \"size\": 14, \"lineHeight\": 19, \"family\": \"serif\" }\n  },\n  \"paper\": {\n    \"maxContentWidth\": 620,\n    \"rowHeight\": 64,\n    \"stampIconSize\": 46,\n    \"rewardIconSize\": 56,\n    \"outlineWidth\": 1,\n    \"tabIndicatorWidth\": 76,\n    \"tabIndicatorHeight\": 3,\n    \"edgeSteps\": 26,\n    \"edgeDepth\": 3,\n    \"statusAngle\": -3,\n    \"ruleOpacity\": 0.52\n  },\n  \"texture\": {\n    \"asset\": \"cotton-paper.png\",\n    \"tileSize\": 408,\n    \"opacity\": 0.43,\n    \"darkOpacity\": 0.075,\n    \"lightOpacity\": 0.4,\n    \"firstRepeat\": [7, 9],\n    \"secondRepeat\": [11, 8]\n  },\n  \"board\": {\n    \"heading\": { \"size\": 51, \"lineHeight\": 54, \"family\": \"serif\" },\n    \"name\": { \"size\": 24, \"lineHeight\": 27, \"family\": \"serif\" },\n    \"section\": { \"size\": 24, \"lineHeight\": 27, \"family\": \"serif\" },\n    \"task\": { \"size\": 23, \"lineHeight\": 27, \"family\": \"serif\" },\n    \"deadline\": { \"size\": 17, \"lineHeight\": 21, \"family\": \"serif\" },\n    \"amount\": { \"size\": 34, \"lineHeight\": 38, \"family\": \"serif\" },\n    \"currency\": { \"size\": 15, \"lineHeight\": 18, \"family\": \"serif\" },\n    \"stamp\": { \"size\": 17, \"lineHeight\": 20, \"family\": \"serif\" },\n    \"tab\": { \"size\": 18, \"lineHeight\": 22, \"family\": \"serif\" },\n    \"avatarSize\": 66,\n    \"bellSize\": 26,\n    \"taskIconSize\": 60,\n    \"rowHeight\": 91,\n    \"amountRuleHeight\": 56,\n    \"rewardWidth\": 62,\n    \"ticketWidth\": 118,\n    \"ticketHeight\": 88,\n    \"ticketIconSize\": 34,\n    \"sectionGap\": 30,\n    \"headerGap\": 20,\n    \"headerInlineWidth\": 334,\n    \"noteHeight\": 82,\n    \"foldSize\": 17,\n    \"perforationInset\": 6,\n    \"edgeDepth\": 4,\n    \"shadowDepth\": 3,\n    \"stampAngle\": -7,\n    \"stampStroke\": 2\n  }\n}\n")
    }

    fun defaultTheme(): DesignTheme = default

    /** Parses a theme and checks every value range, throwing IllegalArgumentException on the first invalid group. */
    fun decode(json: String): DesignTheme {
        // A malformed document throws SerializationException, which is an
        // IllegalArgumentException, so callers catch one type.
        val theme = format.decodeFromString<DesignTheme>(json)
        require(theme.schemaVersion == 1) { "Unsupported theme version" }
        require(theme.id.isNotBlank()) { "Theme identifier is missing" }
        // Re-encoding the colors as a JSON object lets one check cover every color field without
        // naming each.
        val colors = format.encodeToJsonElement(ThemeColors.serializer(), theme.colors).jsonObject.values
        // matches() needs the whole string to fit the pattern, so surrounding text fails.
        require(colors.all { hex.matches(it.jsonPrimitive.content) }) { "Theme colors must be six-digit RGB values" }
        val metrics = theme.metrics
        // touchTarget has a floor of 48, unlike the other dimensions, which only need to be
        // positive.
        require(listOf(metrics.screenInset, metrics.cardInset, metrics.cardRadius).all { it in 1..128 } && metrics.touchTarget in 48..128) { "Invalid component dimensions" }
        // At least three steps, e.g. the default [4, 8, 12, 16, 24, 32].
        require(theme.spacing.size >= 3 && theme.spacing.all { it in 1..128 }) { "Invalid spacing scale" }
        // Zero is allowed; the upper limit is ten seconds.
        require(theme.feedback.progressDelayMillis in 0..10_000) { "Invalid progress indicator delay" }
        val type = theme.type
        val board = theme.board
        (listOf(type.hero, type.display, type.title, type.body, type.small, type.stamp) + listOf(board.heading, board.name, board.section, board.task, board.deadline, board.amount, board.currency, board.stamp, board.tab)).forEach {
            // Line height may not be less than size; hero 38/43 passes, 43/38 would not.
            require(it.size in 12..96 && it.size <= it.lineHeight && it.lineHeight in 12..128 && it.family in setOf("system", "serif")) { "Invalid typography metrics" }
        }
        // The asset may be null; otherwise it must be a lowercase hyphenated .png name such as
        // "cotton-paper.png". Each repeat must be exactly a pair.
        require(theme.texture.opacity in 0.0..1.0 && theme.texture.darkOpacity in 0.0..1.0 && theme.texture.lightOpacity in 0.0..1.0 && theme.texture.tileSize in 80..1024 && theme.texture.asset.let { it == null || it.matches(Regex("[a-z0-9-]+\\.png")) } && listOf(theme.texture.firstRepeat, theme.texture.secondRepeat).all { it.size == 2 && it.all { value -> value in 1..128 } }) { "Invalid texture settings" }
        val paper = theme.paper
        require(paper.maxContentWidth in 280..1200 && paper.rowHeight in 48..128 && paper.stampIconSize in 16..96 && paper.rewardIconSize in 32..96 && paper.outlineWidth in 1..4 && paper.tabIndicatorWidth in 12..80 && paper.tabIndicatorHeight in 1..6 && paper.edgeSteps in 4..60 && paper.edgeDepth in 0..8 && paper.statusAngle in -10..10 && paper.ruleOpacity in 0.0..1.0) { "Invalid paper component metrics" }
        // Board edgeDepth must be at least 1, unlike paper edgeDepth, which may be 0.
        require(listOf(board.avatarSize, board.bellSize, board.taskIconSize, board.rowHeight, board.amountRuleHeight, board.rewardWidth, board.ticketWidth, board.ticketHeight, board.ticketIconSize, board.sectionGap, board.headerGap, board.noteHeight, board.foldSize).all { it in 8..180 } && board.headerInlineWidth in 280..540 && board.perforationInset in 0..20 && board.edgeDepth in 1..10 && board.shadowDepth in 0..10 && board.stampAngle in -15..15 && board.stampStroke in 1..4) { "Invalid task board metrics" }
        return theme
    }
}
