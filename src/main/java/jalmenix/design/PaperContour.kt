/*
 * Kinds of edge shape that PaperGeometry.outline can draw.
 */
package jalmenix.design

enum class PaperContour { TORN, TICKET, BRUSH, FOLD }
