/*
 * Holds one visual theme as JSON text in a single public compile-time constant: named hex colors,
 * a spacing list, text styles and size groups for paper, texture and a board. Nothing in this file
 * parses the text.
 */
package jalmenix.design

/**
 * This is a raw string with no templates, which lets it stay a compile-time constant. A dollar
 * sign followed by a name or brace would become interpolation and make the const fail to compile.
 * The value starts at the opening brace and ends with a newline before the closing quotes. Colors
 * are six-digit #RRGGBB strings. The body and small styles have no family key. Angles are
 * negative, such as statusAngle -3 and stampAngle -7. Opacities are fractions, for example
 * ruleOpacity 0.52.
 */
public const val bundledThemeJson: String =
    """{
  "schemaVersion": 1,
  "id": "mint-paper",
  "colors": {
    "canvas": "#FFF8ED",
    "surface": "#FFFFFF",
    "ink": "#262E24",
    "muted": "#4C6257",
    "accent": "#005C52",
    "onAccent": "#FFFFFF",
    "accentHover": "#004E47",
    "accentSoft": "#DFF1DC",
    "apricot": "#FFDDBD",
    "sand": "#FFF0C9",
    "line": "#D7DED1",
    "outline": "#7E9387",
    "good": "#175E42",
    "goodSoft": "#E1F4E9",
    "warn": "#65450E",
    "warnSoft": "#FFF0CD",
    "bad": "#872B3A",
    "badSoft": "#FBE6EA",
    "showcaseText": "#E5F7ED",
    "showcasePanel": "#04776B",
    "showcaseOutline": "#68B7A3",
    "ticketOutline": "#BE7754"
  },
  "spacing": [4, 8, 12, 16, 24, 32],
  "metrics": {
    "screenInset": 16,
    "cardInset": 16,
    "cardRadius": 16,
    "touchTarget": 48
  },
  "feedback": {
    "progressDelayMillis": 2000
  },
  "type": {
    "hero": { "size": 38, "lineHeight": 43, "family": "serif" },
    "display": { "size": 28, "lineHeight": 34, "family": "serif" },
    "title": { "size": 20, "lineHeight": 26, "family": "serif" },
    "body": { "size": 16, "lineHeight": 24 },
    "small": { "size": 14, "lineHeight": 20 },
    "stamp": { "size": 14, "lineHeight": 19, "family": "serif" }
  },
  "paper": {
    "maxContentWidth": 620,
    "rowHeight": 64,
    "stampIconSize": 46,
    "rewardIconSize": 56,
    "outlineWidth": 1,
    "tabIndicatorWidth": 76,
    "tabIndicatorHeight": 3,
    "edgeSteps": 26,
    "edgeDepth": 3,
    "statusAngle": -3,
    "ruleOpacity": 0.52
  },
  "texture": {
    "asset": "cotton-paper.png",
    "tileSize": 408,
    "opacity": 0.43,
    "darkOpacity": 0.075,
    "lightOpacity": 0.4,
    "firstRepeat": [7, 9],
    "secondRepeat": [11, 8]
  },
  "board": {
    "heading": { "size": 51, "lineHeight": 54, "family": "serif" },
    "name": { "size": 24, "lineHeight": 27, "family": "serif" },
    "section": { "size": 24, "lineHeight": 27, "family": "serif" },
    "task": { "size": 23, "lineHeight": 27, "family": "serif" },
    "deadline": { "size": 17, "lineHeight": 21, "family": "serif" },
    "amount": { "size": 34, "lineHeight": 38, "family": "serif" },
    "currency": { "size": 15, "lineHeight": 18, "family": "serif" },
    "stamp": { "size": 17, "lineHeight": 20, "family": "serif" },
    "tab": { "size": 18, "lineHeight": 22, "family": "serif" },
    "avatarSize": 66,
    "bellSize": 26,
    "taskIconSize": 60,
    "rowHeight": 91,
    "amountRuleHeight": 56,
    "rewardWidth": 62,
    "ticketWidth": 118,
    "ticketHeight": 88,
    "ticketIconSize": 34,
    "sectionGap": 30,
    "headerGap": 20,
    "headerInlineWidth": 334,
    "noteHeight": 82,
    "foldSize": 17,
    "perforationInset": 6,
    "edgeDepth": 4,
    "shadowDepth": 3,
    "stampAngle": -7,
    "stampStroke": 2
  }
}
"""
