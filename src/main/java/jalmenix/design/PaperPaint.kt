/*
 * Pairs ink, background and line strings with three edge-drawing flags.
 */
package jalmenix.design

data class PaperPaint(
    val ink: String,
    val background: String,
    val line: String,
    val torn: Boolean = true,
    val topRule: Boolean = false,
    val bottomRule: Boolean = false,
)
