package jalmenix.design

/** A point of an outline or glyph path. */
data class PaperPoint(val x: Float, val y: Float)
