/*
 * Checks theme decoding, the plural of the word котик and the paper outlines against fixed
 * expected values. Each theme case starts from the bundled theme JSON and rewrites one or more
 * dotted paths through the two private helpers. It then passes the resulting string to
 * ThemeCatalog.decode, so each case differs from a known-valid theme only in the fields it
 * changes.
 */
package jalmenix.design

import jalmenix.contract.formatJalmenix
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DesignTest {
    private fun theme(vararg changes: Pair<String, JsonElement>): String =
        changes.fold(Json.parseToJsonElement(bundledThemeJson).jsonObject) { theme, (path, value) -> theme.with(path.split('.'), value) }.toString()

    /**
     * Rebuilds the object with path[0] set. The last segment takes the value, and earlier segments
     * recurse into the existing child, which must be present and be an object, or getValue or
     * jsonObject throws. A key that is not already there is added, as colors.bad is.
     */
    private fun JsonObject.with(path: List<String>, value: JsonElement): JsonObject =
        JsonObject(this + (path[0] to if (path.size == 1) value else getValue(path[0]).jsonObject.with(path.drop(1), value)))

    private fun number(value: Int) = JsonPrimitive(value)

    @Test fun theAppDrawsWithTheBundledTheme() {
        val theme = ThemeCatalog.decode(bundledThemeJson)
        assertEquals(theme, ThemeCatalog.default)
        assertEquals(listOf("mint-paper", "cotton-paper.png", 2000), listOf(theme.id, theme.texture.asset, theme.feedback.progressDelayMillis))
    }

    @Test fun decodeRejectsEachInvalidGroupAndKeepsItsBounds() {
        // Each case breaks one field and expects exactly this message, so several groups share a
        // message, such as the two colour cases and the two typography cases.
        listOf(
            theme("schemaVersion" to number(2)) to "Unsupported theme version",
            theme("id" to JsonPrimitive(" ")) to "Theme identifier is missing",
            theme("colors.ink" to JsonPrimitive("#FFF")) to "Theme colors must be six-digit RGB values",
            theme("colors.bad" to JsonPrimitive(" #872B3A")) to "Theme colors must be six-digit RGB values",
            theme("metrics.touchTarget" to number(47)) to "Invalid component dimensions",
            theme("spacing" to JsonArray(listOf(number(4), number(8)))) to "Invalid spacing scale",
            theme("feedback.progressDelayMillis" to number(10_001)) to "Invalid progress indicator delay",
            theme("type.hero.lineHeight" to number(37)) to "Invalid typography metrics",
            theme("board.tab.family" to JsonPrimitive("comic")) to "Invalid typography metrics",
            theme("texture.asset" to JsonPrimitive("Cotton.PNG")) to "Invalid texture settings",
            theme("texture.firstRepeat" to JsonArray(listOf(number(7)))) to "Invalid texture settings",
            theme("paper.edgeDepth" to number(9)) to "Invalid paper component metrics",
            theme("board.edgeDepth" to number(0)) to "Invalid task board metrics",
        ).forEach { (json, message) ->
            assertEquals(message, assertThrows(IllegalArgumentException::class.java) { ThemeCatalog.decode(json) }.message)
        }
        // Malformed JSON must also come out as IllegalArgumentException, and its message is not
        // checked.
        assertThrows(IllegalArgumentException::class.java) { ThemeCatalog.decode("{") }
        // These are the accepted edge values. A touch target of 48 passes where 47 failed above, a
        // delay of 0 and a paper edgeDepth of 0 both pass, and a null texture asset decodes to
        // null.
        val edges = ThemeCatalog.decode(theme("feedback.progressDelayMillis" to number(0), "paper.edgeDepth" to number(0), "texture.asset" to JsonNull, "metrics.touchTarget" to number(48)))
        assertEquals(listOf(0, 0, null), listOf(edges.feedback.progressDelayMillis, edges.paper.edgeDepth, edges.texture.asset))
    }

    @Test fun pluralsFollowTheLastDigitsWithTeens() {
        // The teens 11, 12, 14, 111 and 112 take котиков even though they end in 1, 2 or 4. By
        // contrast, 21, 22, 101 and 1004 follow their last digit.
        val names = listOf(0, 1, 2, 4, 5, 11, 12, 14, 21, 22, 25, 101, 111, 112, 1004).map(::jalmenixName)
        assertEquals(
            listOf("котиков", "котик", "котика", "котика", "котиков", "котиков", "котиков", "котиков", "котик", "котика", "котиков", "котик", "котиков", "котиков", "котика"),
            names,
        )
        assertEquals("100 котиков", formatJalmenix(100))
    }

    @Test fun outlineTracesOneClosedEdgePerContour() {
        // With 4 here, the outline has ten points: five along the top at x 0, 25, 50, 75 and 100,
        // then the same five in reverse along the bottom, so the loop closes on itself.
        val torn = PaperGeometry.outline(100f, 30f, 4, 50f, PaperContour.TORN, 20f)
        assertEquals(10, torn.size)
        assertEquals(listOf(0f, 25f, 50f, 75f, 100f), torn.take(5).map { it.x })
        assertEquals(listOf(100f, 75f, 50f, 25f, 0f), torn.drop(5).map { it.x })
        // Teeth are at most a third of the height deep on each side.
        assert(torn.take(5).all { it.y in 0f..10f } && torn.drop(5).all { it.y in 20f..30f })
        val ticket = PaperGeometry.outline(100f, 30f, 2, 5f, PaperContour.TICKET, 0f)
        // Only y is checked here, rounded to one decimal place, so small float differences do not
        // fail the comparison.
        assertEquals(listOf(0.7, 4.7, 0.7), ticket.take(3).map { Math.round(it.y * 10) / 10.0 })
        val fold = PaperGeometry.outline(100f, 30f, 4, 3f, PaperContour.FOLD, 40f)
        // The expected point reuses fold[4].y, so only x = 75 is really asserted for it.
        assertEquals(PaperPoint(75f, fold[4].y), fold[4])
        assertEquals(PaperPoint(100f, 10f), fold[5])
        assertEquals(100f, fold[6].x)
        val brush = PaperGeometry.outline(120f, 24f, 4, 3f, PaperContour.BRUSH, 40f)
        // The brush outline has 44 points in four runs. The first point is at x 4, and index 18,
        // the end of the first run of 19, is at x 116, so both sit 4 in from the edges of the 120
        // width.
        assertEquals(19 + 3 + 19 + 3, brush.size)
        assertEquals(listOf(4f, 116f), listOf(brush.first().x, brush[18].x))
    }
}
