/*
 * Line drawings that PaperGeometry.glyph returns as stroke paths.
 */
package jalmenix.design

enum class PaperGlyph { CAT, BELL }
