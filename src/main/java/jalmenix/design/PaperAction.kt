/*
 * Action kinds that ThemeColors.actionPaint maps one-to-one onto paints.
 */
package jalmenix.design

enum class PaperAction {
    PRIMARY,
    SECONDARY,
    DESTRUCTIVE
}
