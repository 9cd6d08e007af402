/*
 * Renders a task board screen: a scaffold with bottom tabs and pull-to-refresh wraps a scrolling,
 * width-capped column that holds a header with profile and notifications, a title with a balance
 * receipt, an optional notice, and two task sections. Each tap leaves through the `open` callback
 * as a `UiAction`, and pull-to-refresh calls `client.refresh` directly. While `screen.busy` is
 * set, every board clickable is disabled. `BoardSection` draws each task either as a shaded note
 * or as a divided row, and `BoardTaskText` supplies the text for both. `PaperIconPicker` and
 * `PaperIcon` form a separate option grid that loads icons as PNG assets.
 */
package jalmenix.android

import android.graphics.BitmapFactory
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import jalmenix.client.BoardTask
import jalmenix.client.ClientStore
import jalmenix.client.Input
import jalmenix.client.Option
import jalmenix.client.Screen
import jalmenix.client.TaskBoard
import jalmenix.client.UiAction
import jalmenix.design.DesignTheme
import jalmenix.design.PaperBoard
import jalmenix.design.PaperGlyph
import jalmenix.design.PaperRole
import jalmenix.design.jalmenixName

/**
 * The palette, metrics and board style below all read from this single theme value.
 */
private val theme: DesignTheme = paperTheme

private val serif = FontFamily.Serif

/**
 * The colour properties are getters, so each read calls `paperColor()` again instead of caching a
 * converted `Color`.
 */
private val cream: Color get() = theme.colors.canvas.paperColor()

private val teal: Color get() = theme.colors.accent.paperColor()

private val mint: Color get() = theme.colors.accentSoft.paperColor()

private val ink: Color get() = theme.colors.ink.paperColor()

private val apricot: Color get() = theme.colors.apricot.paperColor()

/**
 * The minimum touch target, used for the height of the profile row and the size of the bell
 * button.
 */
private val touch: Dp get() = theme.metrics.touchTarget.dp

private val boardStyle: PaperBoard get() = theme.board

@Composable
fun PaperTaskBoard(
    board: TaskBoard,
    screen: Screen,
    client: ClientStore,
    open: (UiAction) -> Unit,
) {
    // The scaffold's content padding goes onto the refresh box, so the scrolling column stops
    // above the tab bar instead of running under it.
    Scaffold(
        bottomBar = { PaperTabs(screen, open) },
        containerColor = cream,
    ) { contentPadding ->
        PullToRefreshBox(
            isRefreshing = screen.showLoading,
            onRefresh = client::refresh,
            modifier = Modifier.padding(contentPadding),
        ) {
            Box(Modifier.fillMaxSize()) {
                PaperTexture(Modifier.matchParentSize())
                // `widthIn` comes before `fillMaxWidth`, so the column fills the width only up to
                // `maxContentWidth` and is centred by `TopCenter`. Padding comes after
                // `verticalScroll`, so the inset scrolls with the content.
                Column(
                    Modifier
                        .align(Alignment.TopCenter)
                        .widthIn(max = theme.paper.maxContentWidth.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(theme.metrics.screenInset.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `weight(1f)` gives the profile row all the width the bell leaves. The
                        // content description joins the label with `board.name`, so the avatar and
                        // name are announced as one button.
                        Row(
                            Modifier
                                .weight(1f)
                                .heightIn(min = touch)
                                .semantics { contentDescription = "Личный кабинет, ${board.name}" }
                                .clickable(
                                    enabled = !screen.busy,
                                    role = Role.Button,
                                ) { open(UiAction("Личный кабинет", "profile")) },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(theme.spacing[1].dp),
                        ) {
                            // Children draw in order: texture, then the first letter of the name,
                            // then the remote photo when `board.avatar` is non-null, which is
                            // drawn over the letter. An empty name makes `take(1)` an empty
                            // string.
                            Box(
                                Modifier
                                    .size(boardStyle.avatarSize.dp)
                                    .clip(CircleShape)
                                    .background(apricot),
                                contentAlignment = Alignment.Center,
                            ) {
                                PaperTexture(Modifier.matchParentSize())
                                Text(
                                    board.name.take(1),
                                    color = teal,
                                    style = boardStyle.amount.composeStyle(FontWeight.Bold),
                                )
                                board.avatar?.let { RemotePhoto(client, it, false, true) }
                            }
                            Text(
                                board.name,
                                color = ink,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 2,
                                style = boardStyle.name.composeStyle(FontWeight.Bold),
                            )
                        }
                        // The bell button is a fixed `touch`-sized circle, and the clip keeps the
                        // click ripple round. Its description changes with `screen.unreadEvents`.
                        Box(
                            Modifier
                                .size(touch)
                                .clip(CircleShape)
                                .semantics {
                                    contentDescription =
                                        if (screen.unreadEvents) "Есть новые уведомления" else "Уведомления"
                                }
                                .clickable(
                                    enabled = !screen.busy,
                                    role = Role.Button,
                                ) { open(UiAction("Уведомления", "events")) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // This inner box is sized by the glyph, so the `TopEnd` dot below sits
                            // on the bell's own corner, not on the corner of the larger touch
                            // area.
                            Box {
                                PaperGlyphMark(
                                    PaperGlyph.BELL,
                                    Modifier.size(boardStyle.bellSize.dp),
                                )
                                if (screen.unreadEvents) {
                                    Box(
                                        Modifier
                                            .align(Alignment.TopEnd)
                                            .size(8.dp)
                                            .background(teal, CircleShape),
                                    )
                                }
                            }
                        }
                    }
                    // `BoxWithConstraints` supplies the `maxWidth` that the compact check below
                    // compares against. With enough width and font scale 1.0, a balance of 9999
                    // goes inline, while 10000, -5 or a font scale of 1.3 stack the title above
                    // the receipt.
                    BoxWithConstraints(
                        Modifier
                            .fillMaxWidth()
                            .padding(top = theme.spacing[1].dp, bottom = boardStyle.sectionGap.dp),
                    ) {
                        // Title and receipt share a row only when there is room and the balance is short
                        val compact = maxWidth >= boardStyle.headerInlineWidth.dp &&
                            LocalDensity.current.fontScale <= 1.15f &&
                            board.balance >= 0 &&
                            board.balance < 10_000
                        // When busy, `PaperReceipt` receives null here instead of a lambda, so no
                        // wallet action is handed to it.
                        val walletOpen: (() -> Unit)? =
                            if (screen.busy) {
                                null
                            } else {
                                { open(UiAction("Кошелёк", "wallet")) }
                            }
                        if (compact) {
                            Row(
                                Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(theme.spacing[1].dp),
                            ) {
                                // The weighted title takes whatever width the receipt leaves
                                // beside it.
                                BoardTitle(screen.title, Modifier.weight(1f))
                                PaperReceipt(board.balance, true, walletOpen)
                            }
                        } else {
                            Column(
                                verticalArrangement = Arrangement.spacedBy(theme.spacing[1].dp),
                            ) {
                                BoardTitle(screen.title)
                                PaperReceipt(board.balance, true, walletOpen)
                            }
                        }
                    }
                    // The notice appears only for non-blank messages, and its text goes through
                    // `localDates` first.
                    if (screen.message.isNotBlank()) {
                        PaperNotice(
                            localDates(screen.message),
                            screen.messagePaper,
                        )
                    }
                    // Both sections share `busy` and `open`. Only `personal` and the texts differ,
                    // and `personal` switches how the rows are drawn.
                    BoardSection(
                        "Доступные",
                        board.available,
                        "Пока нет доступных заданий",
                        personal = false,
                        busy = screen.busy,
                        open = open,
                    )
                    Spacer(Modifier.height(boardStyle.sectionGap.dp))
                    BoardSection(
                        "Мои",
                        board.mine,
                        "Взятые задания появятся здесь",
                        personal = true,
                        busy = screen.busy,
                        open = open,
                    )
                    // The trailing spacer leaves room at the bottom of the scroll so the last task
                    // doesn't end flush with the tab bar.
                    Spacer(Modifier.height(boardStyle.headerGap.dp))
                }
            }
        }
    }
}

/**
 * Marks the title as a heading in semantics so screen readers can jump to it. The caller's
 * modifier is chained first, so a passed `weight` still applies.
 */
@Composable
private fun BoardTitle(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        title,
        modifier.semantics { heading() },
        color = ink,
        style = boardStyle.heading.composeStyle(FontWeight.Bold),
    )
}

/**
 * Draws a section header, then an empty-state line or one entry per task. Personal tasks in stage
 * "review" or "revision" become shaded notes. Every other task becomes a clickable row followed by
 * a divider. Each entry opens the task by its id.
 */
@Composable
private fun BoardSection(
    title: String,
    rows: List<BoardTask>,
    empty: String,
    personal: Boolean,
    busy: Boolean,
    open: (UiAction) -> Unit,
) {
    // The header is drawn even when `rows` is empty.
    PaperSection(title, true)
    if (rows.isEmpty()) {
        Text(empty, Modifier.padding(vertical = theme.spacing[3].dp), color = theme.colors.muted.paperColor())
    }
    // The icon gutter applies only to non-personal sections with at least one icon. For rows A
    // (icon) and B (no icon), B gets a spacer of `taskIconSize` so both titles line up. With no
    // icons anywhere, no spacer is added.
    val showTaskIcons = !personal && rows.any { it.icon != null }
    // The font scale is read once here, and every note uses it to choose its layout.
    val scale = LocalDensity.current.fontScale
    rows.forEach { task ->
        if (personal && (task.stage == "review" || task.stage == "revision")) {
            // `shadow` comes before `clip`, so the shadow isn't cut off by the note's shape. The
            // top padding comes first, so the gap sits outside the shadow. `clickable` comes after
            // `clip`, so the ripple stays inside the note.
            Box(
                Modifier
                    .padding(top = theme.spacing[2].dp)
                    .fillMaxWidth()
                    .heightIn(min = boardStyle.noteHeight.dp)
                    .shadow(
                        boardStyle.shadowDepth.dp,
                        paperNote,
                    )
                    .clip(paperNote)
                    .background(apricot)
                    .clickable(
                        enabled = !busy,
                        role = Role.Button,
                    ) { open(UiAction("Открыть", "task", task.id)) },
                contentAlignment = Alignment.TopStart,
            ) {
                PaperTexture(Modifier.matchParentSize())
                // The fold is drawn after the texture, so it sits on top in the top-end corner.
                PaperFold(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(boardStyle.foldSize.dp),
                )
                // "revision" gets the `WARN` stamp, and "review" gets `TICKET`.
                val role = if (task.stage == "revision") PaperRole.WARN else PaperRole.TICKET
                val contentModifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .padding(horizontal = theme.spacing[3].dp, vertical = theme.spacing[2].dp)
                // Above 1.2 font scale the stamp stacks under the text. At 1.3, for example, a row
                // would leave the weighted text too little width beside the stamp.
                if (scale > 1.2f) {
                    Column(
                        contentModifier,
                        verticalArrangement = Arrangement.spacedBy(theme.spacing[1].dp),
                    ) {
                        // `status` is false because the stamp already shows `task.status`.
                        BoardTaskText(task, status = false)
                        PaperStamp(task.status, role, board = true)
                    }
                } else {
                    Row(
                        contentModifier,
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(theme.spacing[2].dp),
                    ) {
                        BoardTaskText(task, status = false, Modifier.weight(1f))
                        PaperStamp(task.status, role, board = true)
                    }
                }
            }
        } else {
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = boardStyle.rowHeight.dp)
                    .clickable(
                        enabled = !busy,
                        role = Role.Button,
                    ) { open(UiAction("Открыть", "task", task.id)) }
                    .padding(vertical = theme.spacing[1].dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(theme.spacing[2].dp),
            ) {
                // `let` returns `Unit` when an icon exists, so the elvis branch runs only for a
                // null icon. It adds the gutter spacer when `showTaskIcons` is set, and otherwise
                // emits nothing.
                task.icon?.let { icon -> PaperIcon(icon, Modifier.size(boardStyle.taskIconSize.dp)) }
                    ?: if (showTaskIcons) Spacer(Modifier.width(boardStyle.taskIconSize.dp)) else Unit
                // The status line under the title appears only in the personal section, because
                // `personal` is passed as `status`.
                BoardTaskText(task, personal, Modifier.weight(1f))
                // The divider and reward column appear only for available tasks.
                if (!personal) {
                    VerticalDivider(
                        Modifier.height(boardStyle.amountRuleHeight.dp),
                        color = paperLine,
                    )
                    // The minimum width keeps right-aligned rewards in one column across rows of
                    // different lengths.
                    Text(
                        "+${task.amount}",
                        Modifier
                            .widthIn(min = boardStyle.rewardWidth.dp)
                            .semantics {
                                // Screen readers hear the amount with the word chosen for that
                                // amount by `jalmenixName`, not the bare "+N".
                                contentDescription = "Награда: ${task.amount} ${jalmenixName(task.amount)}"
                            },
                        textAlign = TextAlign.End,
                        color = teal,
                        style = boardStyle.amount.composeStyle(FontWeight.Bold),
                    )
                }
            }
            // Only rows get a divider. Notes are separated by their own top padding and shadow.
            HorizontalDivider(color = paperLine)
        }
    }
}

/**
 * Stacks the bold title, the detail line passed through `boardDeadline()` when the detail isn't
 * blank, and the status in teal when `status` is true.
 */
@Composable
private fun BoardTaskText(
    task: BoardTask,
    status: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(theme.spacing[0].dp)) {
        Text(
            task.title,
            color = ink,
            style = boardStyle.task.composeStyle(FontWeight.Bold),
        )
        if (task.detail.isNotBlank()) {
            Text(
                task.detail.boardDeadline(),
                color = ink,
                style = boardStyle.deadline.composeStyle(),
            )
        }
        if (status) {
            Text(
                task.status,
                color = teal,
                style = boardStyle.deadline.composeStyle(),
            )
        }
    }
}

/**
 * Shows the field's options as a three-column grid of radio-style cells. A cell is selected when
 * `value` equals its option value. A tap reports that value through `change`, and only while
 * `enabled`.
 */
@Composable
fun PaperIconPicker(
    field: Input,
    value: String,
    enabled: Boolean,
    change: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(field.label, style = MaterialTheme.typography.titleMedium)
        // Options are split into rows of three, so 7 options give rows of 3, 3 and 1.
        field.options.chunked(3).forEach { options ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                options.forEach { option ->
                    val selected = value == option.value
                    // Padding comes last, so it sits inside the clickable area. The selected cell
                    // swaps its background to mint and its border to teal.
                    Column(
                        Modifier
                            .weight(1f)
                            .heightIn(min = 76.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (selected) mint else cream)
                            .border(
                                1.dp,
                                if (selected) teal else paperLine,
                                RoundedCornerShape(9.dp),
                            )
                            .clickable(
                                enabled = enabled,
                                role = Role.RadioButton,
                            ) { change(option.value) }
                            .semantics { this.selected = selected }
                            .padding(5.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // An option whose value is empty shows a dash 40 dp high, matching the
                        // icon size so labels stay level across cells.
                        if (option.value.isNotEmpty()) {
                            PaperIcon(option.value, Modifier.size(40.dp))
                        } else {
                            Text(
                                "—",
                                Modifier.height(40.dp),
                                color = teal,
                                fontSize = 24.sp,
                            )
                        }
                        Text(
                            option.label,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                // Weighted spacers fill out a short last row, so a single leftover option still
                // takes one third of the width and not all of it.
                repeat(3 - options.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Loads `"$id.png"` from the app's assets and draws it scaled to fit. When loading fails, a spacer
 * with the same modifier takes its place, so the layout keeps its size.
 */
@Composable
fun PaperIcon(id: String, modifier: Modifier) {
    val context = LocalContext.current
    // The bitmap is remembered per `id` and `context`, so it is decoded again only when one of
    // them changes.
    val image = remember(id, context) {
        runCatching {
            // `use` closes the asset stream after decoding. A missing asset throws, and
            // `runCatching` turns that into null. A stream that can't be decoded yields null from
            // `decodeStream`.
            context.assets.open("$id.png").use { BitmapFactory.decodeStream(it)?.asImageBitmap() }
        }.getOrNull()
    }
    if (image == null) Spacer(modifier) else Image(
        image,
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
