/*
 * Bundles serializable layout settings: text styles as ThemeText values, each built from two
 * numbers and a font family name, plus integer sizes, gaps, depths and a stamp angle, all with
 * defaults.
 */
package jalmenix.design

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each key as optional and a missing key keeps
 * the value here; copy() overrides single values the same way.
 */
@Serializable
data class PaperBoard(
    val heading: ThemeText = ThemeText(51, 54, "serif"),
    val name: ThemeText = ThemeText(24, 27, "serif"),
    val section: ThemeText = ThemeText(24, 27, "serif"),
    val task: ThemeText = ThemeText(23, 27, "serif"),
    val deadline: ThemeText = ThemeText(17, 21, "serif"),
    val amount: ThemeText = ThemeText(34, 38, "serif"),
    val currency: ThemeText = ThemeText(15, 18, "serif"),
    val stamp: ThemeText = ThemeText(17, 20, "serif"),
    val tab: ThemeText = ThemeText(18, 22, "serif"),
    val avatarSize: Int = 66,
    val bellSize: Int = 26,
    val taskIconSize: Int = 60,
    val rowHeight: Int = 91,
    val amountRuleHeight: Int = 56,
    val rewardWidth: Int = 62,
    val ticketWidth: Int = 118,
    val ticketHeight: Int = 88,
    val ticketIconSize: Int = 34,
    val sectionGap: Int = 30,
    val headerGap: Int = 20,
    val headerInlineWidth: Int = 334,
    val noteHeight: Int = 82,
    val foldSize: Int = 17,
    val perforationInset: Int = 6,
    val edgeDepth: Int = 4,
    val shadowDepth: Int = 3,
    val stampAngle: Int = -7,
    val stampStroke: Int = 2,
)
