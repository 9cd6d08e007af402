/*
 * Produces point lists for drawing paper shapes: outline traces one closed polygon for a strip of
 * the given size, and glyph returns fixed stroke paths in a unit box. The outline walks the top
 * edge left to right, adds corner points for fold or brush shapes, then walks the bottom edge
 * back, taking each tooth depth from outlineEdge so equal inputs give equal shapes.
 */
package jalmenix.design

object PaperGeometry {
    private val cat: List<List<PaperPoint>> = listOf(
        path(17, 50, 20, 35, 25, 16, 29, 13, 35, 17, 45, 28, 54, 27, 63, 29, 73, 17, 80, 14, 83, 20, 85, 40, 88, 52, 89, 62, 86, 71, 79, 79, 66, 84, 51, 87, 37, 85, 25, 80, 18, 72, 15, 63, 17, 50),
        path(38, 51, 38, 54), path(67, 51, 67, 54), path(48, 62, 55, 62, 51, 66, 48, 62),
        path(51, 66, 51, 70, 47, 74, 42, 72, 41, 69), path(51, 70, 56, 74, 60, 72, 61, 69),
        path(7, 61, 22, 63), path(8, 73, 23, 68), path(80, 64, 96, 61), path(81, 69, 96, 74),
    )

    private val bell: List<List<PaperPoint>> = listOf(
        path(46, 16, 47, 12, 50, 10, 54, 11, 57, 15),
        path(50, 17, 41, 18, 32, 24, 26, 34, 24, 46, 23, 55, 20, 64, 13, 72, 14, 76, 24, 79, 76, 79, 86, 76, 87, 72, 80, 64, 77, 54, 76, 45, 74, 34, 68, 24, 59, 18, 50, 17),
        path(40, 81, 42, 87, 46, 90, 51, 91, 56, 89, 60, 84, 60, 81),
    )

    fun outline(
        width: Float,
        height: Float,
        teeth: Int,
        roughness: Float,
        contour: PaperContour,
        fold: Float,
    ): List<PaperPoint> {
        // Tooth depth is capped at a third of the height, so top and bottom teeth together take at
        // most two thirds and cannot cross.
        val amplitude = roughness.coerceAtMost(height / 3f)
        // The fold is capped at a quarter of the width. For example, width 200 and fold 30 keep
        // 30, so the top edge stops at x 170.
        val foldWidth = if (contour == PaperContour.FOLD) fold.coerceAtMost(width / 4f) else 0f
        val targetWidth = width - foldWidth
        val brush = contour == PaperContour.BRUSH
        val endWidth = if (brush) 6f.coerceAtMost(height / 6f) else 0f
        val stepCount = if (brush) 18 else teeth
        // Brush ends of up to 6 units on each side are kept out of the span the teeth run along.
        val ribbonWidth = targetWidth - endWidth * 2f
        return buildList {
            for (step in 0..stepCount) {
                add(PaperPoint(endWidth + ribbonWidth * step / stepCount, amplitude * outlineEdge(contour, step, 0)))
            }
            // The fold corner drops by at most a third of the height. For example, height 60 caps
            // it at 20.
            if (contour == PaperContour.FOLD) add(PaperPoint(width, fold.coerceAtMost(height / 3f)))
            if (brush) {
                add(PaperPoint(width, height * 0.38f))
                add(PaperPoint(width - endWidth / 2f, height * 0.58f))
                add(PaperPoint(width - endWidth / 5f, height * 0.77f))
            }
            // The bottom edge always spans the full width, even when the top corner is folded.
            for (step in stepCount downTo 0) {
                // Runs right to left so the points carry on from the right side back toward the
                // start.
                add(PaperPoint((width - endWidth * 2f) * step / stepCount + endWidth, height - amplitude * outlineEdge(contour, step, 1)))
            }
            if (brush) {
                add(PaperPoint(endWidth / 2f, height * 0.76f))
                add(PaperPoint(0f, height * 0.5f))
                add(PaperPoint(endWidth / 3f, height * 0.27f))
            }
        }
    }

    // Deterministic offset in 0..1 of a tooth on the top (edge 0) or bottom (edge 1) side.
    private fun outlineEdge(contour: PaperContour, step: Int, edge: Int): Float = when (contour) {
        // Ticket alternates shallow and deep notches. The other shapes mix step and edge, so torn
        // step 1 gives 3/21 on top and 14/21 on the bottom.
        PaperContour.TICKET -> if (step % 2 == 0) 0.14f else 0.94f
        else -> (
            if (contour == PaperContour.BRUSH) (step * 13 + edge * 3) % 17 else (step * 17 + step * step * 7 + edge * 11) % 21
            ) / if (contour == PaperContour.BRUSH) 17f else 21f
    }

    /**
     * Returns the same shared path lists on every call.
     */
    fun glyph(glyph: PaperGlyph): List<List<PaperPoint>> = when (glyph) {
        PaperGlyph.CAT -> cat
        PaperGlyph.BELL -> bell
    }

    // Coordinates are given as x, y pairs in percent of the glyph box.
    private fun path(vararg values: Int) = values.toList().chunked(2).map { (x, y) -> PaperPoint(x / 100f, y / 100f) }
}

/**
 * Passes the balance straight to the function of the same name in jalmenix.contract.
 */
fun jalmenixName(balance: Int): String = jalmenix.contract.jalmenixName(balance)
