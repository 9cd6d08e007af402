/*
 * Shows a server photo by id: the store delivers its bytes to a callback, they are decoded into
 * state, and nothing is drawn until that succeeds. In fill mode the image crops to fill its frame,
 * as for an avatar; otherwise it fits the width up to 240dp. With open set, a tap shows the image
 * full screen in a dialog with a close button.
 */
package jalmenix.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import jalmenix.client.ClientStore

// Фото с сервера через подписанный допуск; open — по нажатию открывается во весь экран, fill —
// заполняет рамку (аватар).
@Composable
internal fun RemotePhoto(client: ClientStore, id: String, open: Boolean, fill: Boolean = false) {
    // Keyed on id, so a new id starts blank instead of briefly showing the previous photo.
    var image by remember(id) { mutableStateOf<ImageBitmap?>(null) }
    var full by remember(id) { mutableStateOf(false) }
    DisposableEffect(client, id) {
        // Null bytes or bytes that fail to decode leave image null, so nothing is drawn.
        ObservationDisposable(client.photograph(id) { bytes -> image = bytes?.let(::decodePhoto)?.asImageBitmap() })
    }
    // Until a bitmap exists, neither the image nor the dialog is composed.
    val bitmap = image ?: return
    Image(
        bitmap,
        contentDescription = "Фото",
        modifier = (if (fill) Modifier.fillMaxSize() else Modifier.fillMaxWidth().heightIn(max = 240.dp))
            .then(if (open) Modifier.clickable(role = Role.Image) { full = true } else Modifier),
        contentScale = if (fill) ContentScale.Crop else ContentScale.Fit,
    )
    // The dialog ignores the platform's default width so the dark backdrop covers the whole
    // screen.
    if (full) Dialog(onDismissRequest = { full = false }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.fillMaxSize().background(paperTheme.colors.ink.paperColor()).padding(paperTheme.spacing[3].dp),
            verticalArrangement = Arrangement.spacedBy(paperTheme.spacing[2].dp),
        ) {
            // The weight gives the photo all the height the close button leaves.
            Image(bitmap, contentDescription = "Фото целиком", modifier = Modifier.fillMaxWidth().weight(1f), contentScale = ContentScale.Fit)
            Button(onClick = { full = false }, content = ButtonLabels.close)
        }
    }
}
