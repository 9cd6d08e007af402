/*
 * Draws the ClientStore's current Screen with Compose and sends every tap back to the store.
 * PaperScreen subscribes to the store and keeps two local maps, typed text and picked photos, that
 * last as long as the screen identity. A single open lambda merges those maps with the server's
 * field values, keeps only the visible fields, encodes photos as Base64 and calls tapWithPhotos. A
 * task board screen is handed whole to PaperTaskBoard. Any other screen gets a scaffold with tabs,
 * pull-to-refresh, a header, cards, fields and action buttons, and Field picks an editor from each
 * input's type.
 */
package jalmenix.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.TimeZone

import jalmenix.client.ClientStore
import jalmenix.client.Input
import jalmenix.client.Screen
import jalmenix.client.UiAction
import jalmenix.design.PaperGlyph
import jalmenix.design.PaperRole

/**
 * Field types whose values are picked image bytes rather than text: open sends them as Base64
 * photos instead of putting them in the string map, and Field routes them to PhotoField.
 */
private val photoTypes = setOf("photo", "photos")

/** The app's one screen: draws the client's current Screen and hands every action back to it. */
@Composable
fun JalmenixScreen(client: ClientStore, registerNotifications: () -> Unit) = MaterialTheme(
    colorScheme = lightColorScheme(primary = paperTheme.colors.accent.paperColor(), onPrimary = paperTheme.colors.onAccent.paperColor()),
) { PaperScreen(client, registerNotifications) }

/**
 * Owns the page's local state; every control, apart from the retry button, reaches the store
 * through the open lambda built here.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PaperScreen(client: ClientStore, registerNotifications: () -> Unit) {
    // Seeded from the store's current value so the first frame has content before the observer
    // fires; keyed on client so a new store starts fresh.
    var screen by remember(client) { mutableStateOf(client.screen.value) }
    // The observer only writes screen, which triggers recomposition; the subscription is returned
    // as the effect's disposal and is replaced when client changes.
    DisposableEffect(client) { ObservationDisposable(client.observe { screen = it }) }
    // A non-empty header is taken as the signal that someone is signed in.
    NotificationPermission(screen.header.isNotEmpty(), registerNotifications)
    // Entered values and picked photos live as long as the page (route and item) stays.
    val edits = remember(screen.identity) { mutableStateMapOf<String, String>() }
    // Raw bytes per field key, kept apart from edits because they are not strings and are only
    // encoded when an action is sent.
    val picked = remember(screen.identity) { mutableStateMapOf<String, List<ByteArray>>() }
    // The last photo command as sent: the action, its text values and its encoded photos. Keyed on
    // identity, so it is dropped when the page changes.
    var retry by remember(screen.identity) { mutableStateOf<Triple<UiAction, Map<String, String>, List<String>>?>(null) }
    // A local edit wins over the server's value: a field "title" with value "Old" and
    // edits["title"] = "New" yields "New", and a field never edited keeps its server value.
    val values = screen.fields.associate { it.key to (edits[it.key] ?: it.value) }
    // Visibility is computed from the merged values, so it sees entries the user has not sent yet.
    val visible = screen.visibleFields(values)
    // Only visible fields are sent, so an edit to a field that is now hidden is left out. Photos
    // from all visible photo fields are flattened in field order, and NO_WRAP keeps each Base64
    // string free of line breaks. Any tap that is not a "do:" command with photos clears retry,
    // which hides the retry button again.
    val open: (UiAction) -> Unit = { action ->
        val sent = visible.filter { it.type !in photoTypes }.associate { it.key to values.getValue(it.key) }
        val photos = visible.filter { it.type in photoTypes }.flatMap { picked[it.key].orEmpty() }.map { Base64.encodeToString(it, Base64.NO_WRAP) }
        // A command with photos is kept, so a failed upload can be sent again with the same photos.
        retry = if (action.key.startsWith("do:") && photos.isNotEmpty()) Triple(action, sent, photos) else null
        client.tapWithPhotos(action, sent, photos)
    }
    // A task board replaces the whole layout below, including fields and actions, so nothing else
    // on this screen is drawn for it.
    val board = screen.taskBoard
    if (board != null) return PaperTaskBoard(board, screen, client, open)
    // While the store is busy every control on the page is disabled, so no second action can
    // start.
    val enabled = !screen.busy
    Scaffold(bottomBar = { PaperTabs(screen, open) }, containerColor = paperTheme.colors.canvas.paperColor()) { padding ->
        PullToRefreshBox(isRefreshing = screen.showLoading, onRefresh = StoreRefresh(client), modifier = Modifier.padding(padding)) {
            Box(Modifier.fillMaxSize()) {
                // Drawn first so it sits behind the column and fills the whole box.
                PaperTexture(Modifier.matchParentSize())
                // The column is centred and capped at the theme's maximum width, so wide screens
                // get a readable strip that scrolls on its own.
                Column(
                    Modifier
                        .align(Alignment.TopCenter)
                        .widthIn(max = paperTheme.paper.maxContentWidth.dp)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(paperTheme.metrics.screenInset.dp),
                    verticalArrangement = Arrangement.spacedBy(paperTheme.spacing[2].dp),
                ) {
                    Header(screen, client, enabled, open)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        PaperTitle(screen.title, Modifier.weight(1f))
                        // The optional title action is shown as a "+" button beside the title.
                        screen.titleAction?.let { TextButton(onClick = { open(it) }, enabled = enabled, content = ButtonLabels.add) }
                    }
                    screen.balance?.let { PaperReceipt(it) }
                    // Time markers in the message are replaced with local dates; messagePaper
                    // chooses the notice style and also gates the retry button below.
                    if (screen.message.isNotBlank()) PaperNotice(localDates(screen.message), screen.messagePaper)
                    screen.cards.forEach { PaperCard(it, client, enabled, open) }
                    // Each field gets its merged value and its picked photos; changes go only into
                    // the local maps until an action sends them.
                    visible.forEach { field ->
                        Field(field, values.getValue(field.key), picked[field.key].orEmpty(), enabled, { edits[field.key] = it }, { picked[field.key] = it })
                    }
                    // The retry button appears only after a photo command and while the notice is
                    // styled BAD. It calls the store directly with the stored values, because
                    // going through open would rebuild or clear retry from the current fields.
                    val failed = retry
                    if (failed != null && screen.messagePaper == PaperRole.BAD) {
                        Button(onClick = { client.tapWithPhotos(failed.first, failed.second, failed.third) }, enabled = enabled, content = ButtonLabels.retryPhotoUpload)
                    }
                    screen.actions.forEachIndexed { index, action ->
                        val allowed = enabled && !(action.key == "authResend" && screen.sendingCode)
                        // paperAction chooses the button style from the action and its position.
                        PaperButton(action.label, screen.paperAction(action, index), allowed, Modifier.fillMaxWidth()) { open(action) }
                    }
                }
            }
        }
    }
}

/**
 * Lays out the back button, then the signed-in identity (a circle with the initial and avatar,
 * plus the name), a bell and a profile button. With an empty header only the back button is shown.
 */
@Composable
private fun Header(screen: Screen, client: ClientStore, enabled: Boolean, open: (UiAction) -> Unit) {
    val gap = Arrangement.spacedBy(paperTheme.spacing[1].dp)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = gap) {
        screen.back?.let { TextButton(onClick = { open(it) }, enabled = enabled, content = ButtonLabels.back) }
        // The identity takes the room the buttons leave, at the end of the row.
        Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(paperTheme.spacing[1].dp, Alignment.End)) {
            // Leaving the inner row early keeps it empty but still weighted, so the back button
            // stays at the start.
            if (screen.header.isEmpty()) return@Row
            Box(Modifier.size(paperTheme.paper.stampIconSize.dp).clip(CircleShape).background(paperTheme.colors.apricot.paperColor()), contentAlignment = Alignment.Center) {
                // The initial is drawn first; the avatar, filling the circle, covers it once
                // loaded. Until then RemotePhoto draws nothing and the initial shows.
                Text(screen.header.take(1), color = paperTheme.colors.accent.paperColor())
                screen.avatar?.let { RemotePhoto(client, it, false, true) }
            }
            // fill = false lets the name shrink and end in an ellipsis without stretching to push
            // the circle away.
            Text(screen.header, Modifier.weight(1f, fill = false), color = paperTheme.colors.ink.paperColor(), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The bell and profile buttons need a non-empty header; without one the row ends here.
        if (screen.header.isEmpty()) return@Row
        Box(
            Modifier
                .size(paperTheme.metrics.touchTarget.dp)
                .clip(CircleShape)
                .semantics { contentDescription = if (screen.unreadEvents) "Есть новые уведомления" else "Уведомления" }
                .clickable(enabled = enabled, role = Role.Button) { open(UiAction("Уведомления", "events")) },
            contentAlignment = Alignment.Center,
        ) {
            Box {
                PaperGlyphMark(PaperGlyph.BELL, Modifier.size(paperTheme.board.bellSize.dp))
                // An 8dp accent dot at the bell's top end marks unread events.
                if (screen.unreadEvents) Box(Modifier.align(Alignment.TopEnd).size(8.dp).background(paperTheme.colors.accent.paperColor(), CircleShape))
            }
        }
        // Goes through open with key "profile", just like the bell.
        TextButton(onClick = { open(UiAction("Профиль", "profile")) }, enabled = enabled, content = ButtonLabels.profile)
    }
}

/**
 * Every value is a string: a choice holds the option's value, a checkbox holds "true" or "false",
 * a date holds epoch milliseconds, and any unknown type falls back to a text field.
 */
@Composable
private fun Field(field: Input, value: String, photos: List<ByteArray>, enabled: Boolean, change: (String) -> Unit, pick: (List<ByteArray>) -> Unit) {
    when (field.type) {
        "choice" -> Column {
            Text(field.label, color = paperTheme.colors.ink.paperColor())
            field.options.forEach { option ->
                Row(Modifier.fillMaxWidth().selectable(value == option.value, enabled, Role.RadioButton) { change(option.value) }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = value == option.value, onClick = null, enabled = enabled)
                    Text(option.label, Modifier.padding(start = paperTheme.spacing[1].dp))
                }
            }
        }
        "checkbox" -> Row(Modifier.fillMaxWidth().toggleable(value == "true", enabled, Role.Checkbox) { change(it.toString()) }, verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = value == "true", onCheckedChange = null, enabled = enabled)
            Text(field.label, Modifier.padding(start = paperTheme.spacing[1].dp))
        }
        "date" -> DateField(field, value, enabled, change)
        "taskIcon", "rewardIcon" -> PaperIconPicker(field, value, enabled, change)
        "photo", "photos" -> PhotoField(field, photos, enabled, pick)
        else -> OutlinedTextField(
            value = value,
            onValueChange = change,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(field.label) },
            keyboardOptions = KeyboardOptions(keyboardType = when (field.type) {
                "email" -> KeyboardType.Email
                "number" -> KeyboardType.Number
                else -> KeyboardType.Text
            }),
            singleLine = field.type != "area",
            minLines = if (field.type == "area") 3 else 1,
        )
    }
}

/**
 * The value is epoch milliseconds as text; an empty or unparsable value shows the "pick a date"
 * label, and clearing writes an empty string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateField(field: Input, value: String, enabled: Boolean, change: (String) -> Unit) {
    // Whether the dialog is open; the button sets it and both confirm and dismiss reset it.
    var picking by remember { mutableStateOf(false) }
    val millis = value.toLongOrNull()
    Column {
        Text(field.label, color = paperTheme.colors.ink.paperColor())
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The chosen instant is shown through the same time marker localDates formats for
            // messages.
            OutlinedButton(onClick = { picking = true }, enabled = enabled) { Text(millis?.let { localDates("[time:$it]") } ?: "Выбрать дату") }
            if (millis != null) TextButton(onClick = { change("") }, enabled = enabled, content = ButtonLabels.removeDeadline)
        }
    }
    // While the dialog is closed nothing more is composed, so the picker state only exists while
    // it is open.
    if (!picking) return
    // Milliseconds in a day, used to split the local time of day from the date.
    val day = 86_400_000L
    // With no value yet the picker opens on now, and the current time of day is the one carried
    // over.
    val base = millis ?: System.currentTimeMillis()
    // The picker counts days in UTC, so it is handed the local date and time as if they were UTC.
    val zone = TimeZone.getDefault()
    // For example, at an offset of +3h (10_800_000 ms) local is base + 10_800_000. If local equals
    // a whole-day count plus 14h, floorMod(local, day) gives 14h. A picked day start D then
    // becomes D + 14h of wall time, and subtracting the offset turns that back into a real
    // instant.
    val local = base + zone.getOffset(base)
    val state = rememberDatePickerState(initialSelectedDateMillis = local)
    DatePickerDialog(
        onDismissRequest = { picking = false },
        confirmButton = {
            // The picker gives the day's start; the local time of day of the old value is kept.
            TextButton(onClick = { state.selectedDateMillis?.let { val wall = it + Math.floorMod(local, day); change((wall - zone.getOffset(wall)).toString()) }; picking = false }) { Text("Готово") }
        },
    ) { DatePicker(state) }
}

/**
 * Replaces the field's photos with what the system picker returns. A cancelled pick, with no URIs,
 * leaves the earlier photos in place.
 */
@Composable
private fun PhotoField(field: Input, photos: List<ByteArray>, enabled: Boolean, pick: (List<ByteArray>) -> Unit) {
    val context = LocalContext.current
    // A "photos" field takes up to 5 images and any other photo field takes 1; the limit is
    // applied when the picked files are read.
    val capacity = if (field.type == "photos") 5 else 1
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        if (uris.isNotEmpty()) pick(readPhotos(uris, capacity, context))
    }
    Column(verticalArrangement = Arrangement.spacedBy(paperTheme.spacing[1].dp)) {
        OutlinedButton(onClick = { launcher.launch("image/*") }, enabled = enabled) { Text(field.label) }
        photos.forEach { bytes ->
            val image = remember(bytes) { decodePhoto(bytes)?.asImageBitmap() }
            if (image != null) Image(image, "Выбранное фото", Modifier.fillMaxWidth().heightIn(max = 160.dp), contentScale = ContentScale.Fit)
        }
    }
}

// On Android 13+ the permission is asked once signed in; push is registered once it is granted.
@Composable
private fun NotificationPermission(signedIn: Boolean, register: () -> Unit) {
    // Below Android 13 this composable neither asks for permission nor calls register.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
    val context = LocalContext.current
    // Saveable so that a recreated activity does not ask again after a denial.
    var asked by rememberSaveable { mutableStateOf(false) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) register() }
    // Runs again whenever signedIn changes, so registering happens again on each sign-in while
    // permission is held.
    LaunchedEffect(signedIn) {
        if (!signedIn) return@LaunchedEffect
        if (context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) register()
        else if (!asked) {
            asked = true
            // Asked once per saved state; if the person denies, register is never called from
            // here.
            launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
