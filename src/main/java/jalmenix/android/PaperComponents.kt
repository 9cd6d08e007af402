/*
 * Draws the app's paper-styled Compose widgets from the default theme in ThemeCatalog: textures,
 * torn or brush-edged shapes, headings, tabs, buttons, notices, stamps, balance receipts and
 * content cards. Hex color strings from the theme become Compose colors through paperColor, and
 * ThemeText entries become text styles through composeStyle. Outline shapes are built once as
 * top-level values from PaperGeometry points. PaperTexture keeps decoded bitmaps in a process-wide
 * map keyed by asset path and falls back to a drawn dot pattern. The larger widgets (PaperSection,
 * PaperTabs, PaperReceipt, PaperCard) stack these pieces and send taps back through the UiAction
 * or lambda callbacks they are given.
 */
package jalmenix.android

import android.graphics.BitmapFactory
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import jalmenix.client.Card
import jalmenix.client.ClientStore
import jalmenix.client.Screen
import jalmenix.client.UiAction
import jalmenix.design.DesignTheme
import jalmenix.design.PaperAction
import jalmenix.design.PaperContour
import jalmenix.design.PaperGeometry
import jalmenix.design.PaperGlyph
import jalmenix.design.PaperRole
import jalmenix.design.ThemeCatalog
import jalmenix.design.ThemeText
import jalmenix.design.actionPaint
import jalmenix.design.jalmenixName
import jalmenix.design.paint

internal val paperTheme: DesignTheme = ThemeCatalog.default

/**
 * Uses Android's Color.parseColor, which accepts forms like "#RRGGBB" or "#AARRGGBB" and throws
 * IllegalArgumentException on a string it cannot parse, so every theme color string must be in
 * such a form.
 */
internal fun String.paperColor(): Color = Color(android.graphics.Color.parseColor(this))

/**
 * A getter rather than a stored value, so the outline color and rule opacity are read again from
 * the theme on every access.
 */
internal val paperLine: Color
    get() = paperTheme.colors.outline.paperColor().copy(alpha = paperTheme.paper.ruleOpacity.toFloat())

/**
 * Only the family value "serif" selects the serif font; any other family falls back to the default
 * font. Size and line height are taken as sp.
 */
internal fun ThemeText.composeStyle(weight: FontWeight = FontWeight.Normal): TextStyle = TextStyle(
    fontSize = size.sp,
    fontWeight = weight,
    fontFamily = if (family == "serif") FontFamily.Serif else FontFamily.Default,
    lineHeight = lineHeight.sp
)

// Builds a closed polygon outline from the points computed by PaperGeometry for the given contour.
internal fun paperShape(contour: PaperContour, depth: Int = paperTheme.paper.edgeDepth): Shape = object : Shape {
    // Compose calls this for each laid-out size, so the points scale with the component. Edge
    // depth and fold size are theme values in dp and are converted to pixels with the current
    // density before PaperGeometry sees them.
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val points = PaperGeometry.outline(
            size.width,
            size.height,
            paperTheme.paper.edgeSteps,
            with(density) { depth.dp.toPx() },
            contour,
            with(density) { paperTheme.board.foldSize.dp.toPx() }
        )
        // The outline is made of straight segments between consecutive points, and close() joins
        // the last point back to the first. first() requires PaperGeometry to return at least one
        // point.
        val path = Path().apply {
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
            close()
        }
        return Outline.Generic(path)
    }
}

/**
 * Torn and brush shapes use the paper edge depth by default, while ticket and fold shapes pass the
 * board edge depth instead.
 */
internal val paperEdge: Shape = paperShape(PaperContour.TORN)
internal val paperBrush: Shape = paperShape(PaperContour.BRUSH)
internal val paperTicket: Shape = paperShape(PaperContour.TICKET, paperTheme.board.edgeDepth)
internal val paperNote: Shape = paperShape(PaperContour.FOLD, paperTheme.board.edgeDepth)

// Decoded texture bitmaps, cached per asset path.
private val paperTextures = linkedMapOf<String, ImageBitmap>()

@Composable
internal fun PaperTexture(modifier: Modifier) {
    val context = LocalContext.current
    val configuration = paperTheme.texture
    val asset = configuration.asset
    // Keyed on context and asset so a new asset path decodes again. The global map lets later
    // compositions reuse a bitmap. A failed open or a null decode yields null and is not stored,
    // so it is retried the next time this remember runs.
    val texture = remember(context, asset) {
        asset?.let { path ->
            paperTextures[path] ?: runCatching {
                context.assets.open(path).use { stream -> BitmapFactory.decodeStream(stream)?.asImageBitmap() }
            }.getOrNull()?.also { bitmap -> paperTextures[path] = bitmap }
        }
    }
    Canvas(modifier) {
        val bitmap = texture
        // With no bitmap, two dot layers stand in for the texture: dark ink dots start at 2dp and
        // light surface dots start at 5dp, each with its own spacing and opacity.
        if (bitmap == null) {
            drawDots(
                color = paperTheme.colors.ink.paperColor().copy(alpha = configuration.darkOpacity.toFloat()),
                repeats = configuration.firstRepeat,
                start = 2.dp.toPx()
            )
            drawDots(
                color = paperTheme.colors.surface.paperColor().copy(alpha = configuration.lightOpacity.toFloat()),
                repeats = configuration.secondRepeat,
                start = 5.dp.toPx()
            )
            return@Canvas
        }
        // The tile size is rounded to whole pixels and kept at least 1 so the step in the loops
        // below is never zero.
        val tile = configuration.tileSize.dp.roundToPx().coerceAtLeast(1)
        // Tiles start at integer offsets and keep their full size, so the last row and column can
        // overhang the canvas. For a 100px width and a 48px tile, tiles start at 0, 48 and 96, and
        // the clip cuts off the overhang.
        withTransform({ clipRect(0f, 0f, size.width, size.height) }) {
            for (top in 0 until size.height.toInt() step tile) {
                for (left in 0 until size.width.toInt() step tile) {
                    // Multiply blending only darkens what lies beneath, so the texture tints
                    // whatever background the parent has drawn.
                    drawImage(
                        image = bitmap,
                        dstOffset = IntOffset(left, top),
                        dstSize = IntSize(tile, tile),
                        alpha = configuration.opacity.toFloat(),
                        blendMode = BlendMode.Multiply
                    )
                }
            }
        }
    }
}

// Fallback texture: a staggered dot grid, each row shifted by a quarter step.
private fun DrawScope.drawDots(color: Color, repeats: List<Int>, start: Float) {
    // Destructuring takes the first two list entries, so repeats must hold at least two values.
    // Any extras are ignored.
    val (horizontal, vertical) = repeats
    val h = horizontal.dp.toPx()
    val v = vertical.dp.toPx()
    var y = start
    var row = 0
    while (y < size.height) {
        // The offset cycles through four rows. With h = 8px the rows start at start + 0, 2, 4 and
        // 6 px, and the fifth row starts at the first row's position again.
        var x = start + h * (row % 4) / 4f
        while (x < size.width) {
            // Each dot has a fixed 0.4dp radius, whatever the spacing.
            drawCircle(color, 0.4f.dp.toPx(), Offset(x, y))
            x += h
        }
        y += v
        row += 1
    }
}

@Composable
internal fun PaperGlyphMark(glyph: PaperGlyph, modifier: Modifier) {
    val color = paperTheme.colors.accent.paperColor()
    Canvas(modifier) {
        // Each command is one open polyline whose points are fractions of the canvas, scaled here
        // to pixels. It is stroked, not closed or filled.
        PaperGeometry.glyph(glyph).forEach { command ->
            val path = Path().apply {
                moveTo(command.first().x * size.width, command.first().y * size.height)
                command.drop(1).forEach { lineTo(it.x * size.width, it.y * size.height) }
            }
            // The stroke width scales with the smaller side, so a 42px mark gets a 2px line. Round
            // caps and joins soften the ends and corners.
            drawPath(path, color, style = Stroke(size.minDimension / 21f, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}

@Composable
internal fun PaperFold(modifier: Modifier) = Canvas(modifier) {
    // A triangle from the top-left corner to the bottom-right corner and back through (0.22w,
    // 0.8h). On a 50px square the third point is (11, 40).
    val fold = Path().apply {
        moveTo(0f, 0f)
        lineTo(size.width, size.height)
        lineTo(size.width * 0.22f, size.height * 0.8f)
        close()
    }
    drawPath(fold, paperTheme.colors.surface.paperColor().copy(alpha = 0.63f))
    // The crease runs along the triangle's lower edge, from the inner point to the bottom-right
    // corner, at a fixed 1dp width.
    drawLine(
        color = paperTheme.colors.ticketOutline.paperColor().copy(alpha = 0.31f),
        start = Offset(size.width * 0.22f, size.height * 0.8f),
        end = Offset(size.width, size.height),
        strokeWidth = 1.dp.toPx()
    )
}

@Composable
internal fun PaperTitle(text: String, modifier: Modifier = Modifier) {
    // The heading semantics let accessibility services treat the text as a heading.
    Text(
        text,
        modifier = modifier.semantics { heading() },
        color = paperTheme.colors.ink.paperColor(),
        style = MaterialTheme.typography.headlineLarge
    )
}

@Composable
internal fun PaperSection(title: String, board: Boolean = false) {
    // spacing is indexed up to [2] here and throughout the file, so the theme must supply at least
    // three spacing steps.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(paperTheme.spacing[1].dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The label box is sized by its text. The texture uses matchParentSize, so it fills the
        // box without changing its size. Clipping comes before background so the fill follows the
        // brush outline.
        Box(
            Modifier
                .clip(paperBrush)
                .background(paperTheme.colors.accentSoft.paperColor())
        ) {
            PaperTexture(Modifier.matchParentSize())
            Text(
                title,
                modifier = Modifier
                    .padding(horizontal = paperTheme.spacing[2].dp, vertical = paperTheme.spacing[0].dp)
                    .semantics { heading() },
                color = paperTheme.colors.ink.paperColor(),
                style = if (board) paperTheme.board.section.composeStyle(FontWeight.Bold) else MaterialTheme.typography.titleMedium
            )
        }
        // The weight makes the rule take all the width the label leaves in the row.
        HorizontalDivider(
            Modifier.weight(1f),
            color = if (board) paperTheme.colors.accent.paperColor() else paperLine
        )
    }
}

@Composable
internal fun PaperTabs(screen: Screen, open: (UiAction) -> Unit) {
    // A screen with no tabs emits nothing at all, neither the divider nor the background.
    if (screen.tabs.isEmpty()) return
    val border = paperLine
    val colors = paperTheme.colors
    Box(Modifier.fillMaxWidth().background(colors.canvas.paperColor())) {
        PaperTexture(Modifier.matchParentSize())
        // Only the content is padded above the navigation bar, so the canvas background and
        // texture still reach the bottom edge.
        Column(Modifier.navigationBarsPadding()) {
            HorizontalDivider(color = border)
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // Each tab gets weight 1 and therefore an equal share of the width. A tab is
                // selected when its key equals the screen's activeTab.
                screen.tabs.forEach { item ->
                    val selected = item.key == screen.activeTab
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = paperTheme.metrics.touchTarget.dp)
                            .clickable(role = Role.Tab, enabled = !screen.busy) { open(item) }
                            .semantics { this.selected = selected }
                            .padding(horizontal = 0.dp, vertical = paperTheme.spacing[1].dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            item.label,
                            textAlign = TextAlign.Center,
                            color = if (selected) colors.accent.paperColor() else colors.ink.paperColor(),
                            style = paperTheme.board.tab.composeStyle(if (selected) FontWeight.Bold else FontWeight.Normal)
                        )
                        // The indicator is laid out under every tab but filled only for the
                        // selected one, so all labels sit at the same height and nothing moves
                        // when the selection changes.
                        Spacer(
                            Modifier
                                .padding(top = paperTheme.spacing[0].dp)
                                .width(paperTheme.paper.tabIndicatorWidth.dp)
                                .height(paperTheme.paper.tabIndicatorHeight.dp)
                                .background(
                                    if (selected) colors.accent.paperColor() else Color.Transparent,
                                    paperBrush
                                )
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun PaperButton(label: String, kind: PaperAction, enabled: Boolean, modifier: Modifier = Modifier, click: () -> Unit) {
    // The action kind decides the colors and whether the edge is torn. Other kinds get a rounded
    // rectangle with the smallest spacing as the corner radius.
    val theme = paperTheme.colors.actionPaint(kind)
    val edge: Shape = if (theme.torn) paperEdge else RoundedCornerShape(paperTheme.spacing[0].dp)
    // A disabled button applies the same 0.52 alpha to its background, border and label, so it
    // fades as a whole rather than being hidden.
    val alpha = if (enabled) 1f else 0.52f
    // The order matters: clipping before background and clickable keeps the fill and the ripple
    // inside the shape, and padding last puts the inset inside the tappable area.
    Box(
        modifier = modifier
            .heightIn(min = paperTheme.metrics.touchTarget.dp)
            .clip(edge)
            .background(theme.background.paperColor().copy(alpha = alpha))
            .border(paperTheme.paper.outlineWidth.dp, theme.line.paperColor().copy(alpha = alpha), edge)
            .clickable(role = Role.Button, enabled = enabled, onClick = click)
            .padding(horizontal = paperTheme.spacing[2].dp, vertical = paperTheme.spacing[1].dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = theme.ink.paperColor().copy(alpha = alpha),
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
    }
}

@Composable
internal fun PaperNotice(text: String, role: PaperRole) {
    val theme = paperTheme.colors.paint(role)
    // Background comes before padding, so the colored torn paper covers the card inset around the
    // text as well.
    Text(
        text,
        Modifier
            .fillMaxWidth()
            .clip(paperEdge)
            .background(theme.background.paperColor())
            .padding(paperTheme.metrics.cardInset.dp),
        color = theme.ink.paperColor()
    )
}

@Composable
internal fun PaperStamp(text: String, role: PaperRole, modifier: Modifier = Modifier, board: Boolean = false) {
    val theme = paperTheme.colors.paint(role)
    // The board flag picks the board stamp style and angle. Otherwise the general stamp type and
    // status angle are used.
    val style = if (board) paperTheme.board.stamp else paperTheme.type.stamp
    val angle = if (board) paperTheme.board.stampAngle else paperTheme.paper.statusAngle
    // Only a board-mode ticket stamp swaps its role ink for the accent color.
    val color = if (board && role == PaperRole.TICKET) paperTheme.colors.accent.paperColor() else theme.ink.paperColor()
    val border = Modifier.border(paperTheme.paper.outlineWidth.dp, theme.line.paperColor(), RoundedCornerShape(paperTheme.spacing[0].dp))
    // Rotation is applied first, so the clip and the frame are drawn in the tilted frame and turn
    // together with the text.
    Box(
        modifier = modifier
            .rotate(angle.toFloat())
            .clip(RoundedCornerShape(paperTheme.spacing[1].dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // In board mode a canvas frame replaces the plain border. A faint solid outline is drawn
        // first, then a dashed outline over it, which gives a broken, stamped look.
        if (board) Canvas(Modifier.matchParentSize()) {
            val stroke = paperTheme.board.stampStroke.dp.toPx()
            val corner = CornerRadius(paperTheme.spacing[1].dp.toPx())
            // A stroke is centered on its path, so the frame is inset by half the stroke on each
            // side to stay inside the bounds. For a 100x40 box and a 4px stroke, the rectangle is
            // 96x36 at (2, 2).
            val rect = Size((size.width - stroke).coerceAtLeast(0f), (size.height - stroke).coerceAtLeast(0f))
            val start = Offset(stroke / 2f, stroke / 2f)
            drawRoundRect(theme.line.paperColor().copy(alpha = 0.55f), start, rect, corner, style = Stroke(stroke))
            drawRoundRect(
                theme.line.paperColor(),
                start,
                rect,
                corner,
                style = Stroke(stroke, pathEffect = PathEffect.dashPathEffect(floatArrayOf(stroke * 2f, stroke * 0.7f)))
            )
        }
        Text(
            text,
            modifier = (if (board) Modifier else border)
                .padding(horizontal = paperTheme.spacing[1].dp, vertical = paperTheme.spacing[0].dp),
            color = color,
            style = style.composeStyle(FontWeight.Bold),
            textAlign = TextAlign.Center
        )
    }
}

@Composable
internal fun PaperReceipt(balance: Int, compact: Boolean = false, open: (() -> Unit)? = null) {
    // Both forms use the voucher paint. Compact gives a ticket with minimum width and a shadow,
    // and the full form gives a full-width torn strip.
    val theme = paperTheme.colors.paint(PaperRole.VOUCHER)
    val board = paperTheme.board
    val shape = if (compact) paperTicket else paperEdge
    // Shadow is applied before the clip so it is drawn outside the ticket outline and is not cut
    // away.
    val base = if (compact) Modifier.widthIn(min = board.ticketWidth.dp).shadow(elevation = board.shadowDepth.dp, shape = shape) else Modifier.fillMaxWidth()
    Box(
        modifier = base
            .clip(shape)
            .background(theme.background.paperColor())
            .then(if (open != null) Modifier.clickable(role = Role.Button, onClick = open) else Modifier)
            .heightIn(min = if (compact) board.ticketHeight.dp else paperTheme.metrics.touchTarget.dp),
        contentAlignment = Alignment.TopStart
    ) {
        PaperTexture(Modifier.matchParentSize())
        // The perforation is a dashed vertical line placed perforationInset from the left edge.
        // The dash length is the smallest spacing and the gap is half of that.
        if (compact) Canvas(Modifier.matchParentSize()) {
            val split = board.perforationInset.dp.toPx()
            drawLine(
                theme.line.paperColor().copy(alpha = 0.72f),
                Offset(split, 0f),
                Offset(split, size.height),
                1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(paperTheme.spacing[0].dp.toPx(), paperTheme.spacing[0].dp.toPx() / 2f))
            )
        }
        Column(
            modifier = Modifier
                .align(if (compact) Alignment.Center else Alignment.CenterStart)
                .padding(if (compact) paperTheme.spacing[2].dp else paperTheme.metrics.cardInset.dp),
            horizontalAlignment = if (compact) Alignment.CenterHorizontally else Alignment.Start
        ) {
            // Compact shows the glyph and number centered on one row with the name beneath. The
            // full form shows a label and then the number and name together in one line.
            if (compact) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(paperTheme.spacing[1].dp)) {
                    PaperGlyphMark(PaperGlyph.CAT, Modifier.size(board.ticketIconSize.dp))
                    Text(balance.toString(), color = theme.ink.paperColor(), style = board.amount.composeStyle(FontWeight.Bold))
                }
                Text(jalmenixName(balance), color = theme.ink.paperColor(), style = board.currency.composeStyle(FontWeight.Bold))
            } else {
                Text("Баланс", color = theme.ink.paperColor())
                Text("$balance ${jalmenixName(balance)}", color = theme.ink.paperColor(), style = MaterialTheme.typography.headlineSmall)
            }
        }
    }
}

@Composable
internal fun PaperCard(card: Card, client: ClientStore, enabled: Boolean, open: (UiAction) -> Unit) {
    // Section cards carry only a title and are drawn as a section heading. None of the other card
    // fields is used.
    if (card.section) {
        PaperSection(card.title)
        return
    }
    val theme = paperTheme.colors.paint(card.paper)
    val person = card.paper == PaperRole.PERSON
    val torn = theme.torn
    // Torn paints get the torn outline and a filled background. The rest get a rounded clip with
    // no fill, so the parent shows through.
    val shape: Shape = if (torn) paperEdge else RoundedCornerShape(paperTheme.spacing[0].dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .then(if (torn) Modifier.background(theme.background.paperColor()) else Modifier)
            .then(
                if (card.action != null) {
                    // The lambda reads card.action again and only calls open when it is not null.
                    Modifier.clickable(role = Role.Button, enabled = enabled) { card.action?.let { open(it) } }
                } else {
                    Modifier
                }
            )
    ) {
        if (theme.topRule) {
            HorizontalDivider(color = theme.line.paperColor().copy(alpha = paperTheme.paper.ruleOpacity.toFloat()))
        }
        // Torn cards use the wider card inset horizontally, and flat cards use only the smallest
        // spacing step.
        Column(
            Modifier.padding(
                horizontal = (if (torn) paperTheme.metrics.cardInset else paperTheme.spacing[0]).dp,
                vertical = paperTheme.spacing[2].dp
            ),
            verticalArrangement = Arrangement.spacedBy(paperTheme.spacing[1].dp)
        ) {
            // Person cards show the photo as an avatar inside the row instead of above it.
            if (!person) {
                card.photo?.let { RemotePhoto(client, it, card.action == null) }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = paperTheme.paper.rowHeight.dp - paperTheme.spacing[2].dp * 2f),
                horizontalArrangement = Arrangement.spacedBy(paperTheme.spacing[1].dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The avatar circle shows the photo when there is one. Otherwise it shows the
                // title's first character, which is empty text for an empty title.
                if (person) {
                    Box(
                        Modifier
                            .size(paperTheme.paper.stampIconSize.dp)
                            .clip(CircleShape)
                            .background(paperTheme.colors.apricot.paperColor()),
                        contentAlignment = Alignment.Center
                    ) {
                        val photo = card.photo
                        if (photo == null) {
                            Text(card.title.take(1), style = MaterialTheme.typography.titleMedium)
                        } else {
                            RemotePhoto(client, photo, false)
                        }
                    }
                }
                card.icon?.let { icon ->
                    if (icon.startsWith("reward-")) {
                        Box(
                            Modifier
                                .size(paperTheme.paper.rewardIconSize.dp)
                                .clip(CircleShape)
                                .background(paperTheme.colors.accentSoft.paperColor()),
                            contentAlignment = Alignment.Center
                        ) {
                            PaperTexture(Modifier.matchParentSize())
                            PaperIcon(icon, Modifier.size(paperTheme.paper.stampIconSize.dp))
                        }
                    } else {
                        PaperIcon(icon, Modifier.size(paperTheme.paper.stampIconSize.dp))
                    }
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(paperTheme.spacing[0].dp)
                ) {
                    // Voucher cards use the larger headlineSmall title. The detail line is shown
                    // only when it is not blank, in ink on torn paper and in the muted color
                    // otherwise.
                    Text(
                        localDates(card.title),
                        color = theme.ink.paperColor(),
                        style = if (card.paper == PaperRole.VOUCHER) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.titleMedium
                    )
                    if (card.detail.isNotBlank()) {
                        Text(
                            localDates(card.detail),
                            color = (if (torn) theme.ink else paperTheme.colors.muted).paperColor()
                        )
                    }
                    // The stamp uses the card's own stampPaper role, which can differ from the
                    // card's paper role.
                    card.stamp?.let { PaperStamp(it, card.stampPaper) }
                }
                // The trailing character is shown only on cards that carry an action, matching the
                // clickable modifier above.
                if (card.action != null) {
                    Text("\u203a", color = theme.ink.paperColor(), style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // The bottom rule uses the shared faint line color. The top rule is tinted with this
        // paint's own line color at rule opacity.
        if (theme.bottomRule) {
            HorizontalDivider(color = paperLine)
        }
    }
}
