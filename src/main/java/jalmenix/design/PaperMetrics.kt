/*
 * Groups fixed layout numbers (widths, heights, icon sizes, step counts, an angle and one opacity)
 * into one immutable value.
 */
package jalmenix.design

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that omits any of them.
 */
@Serializable
data class PaperMetrics(
    val maxContentWidth: Int = 620,
    val rowHeight: Int = 64,
    val stampIconSize: Int = 46,
    val rewardIconSize: Int = 56,
    val outlineWidth: Int = 1,
    val tabIndicatorWidth: Int = 28,
    val tabIndicatorHeight: Int = 2,
    val edgeSteps: Int = 26,
    val edgeDepth: Int = 3,
    val statusAngle: Int = -3,
    val ruleOpacity: Double = .52,
)
