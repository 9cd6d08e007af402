/*
 * Holds fixed button contents as single shared composable instances, so each label is created once
 * rather than on every recomposition. The labels read "Back", "Profile", "+", "Remove deadline",
 * "Retry photo upload" and "Close". Each is a RowScope lambda, so it can be passed straight in as
 * a button's content.
 */
package jalmenix.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object ButtonLabels {
    val back: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Назад")
    }

    val profile: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Профиль")
    }

    val add: @Composable (RowScope.() -> Unit) = @Composable {
        // The lone plus sign is set at 26sp so it reads as an icon-sized glyph.
        Text("+", fontSize = 26.sp)
    }

    val removeDeadline: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Убрать срок")
    }

    val retryPhotoUpload: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Повторить загрузку фото")
    }

    val close: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Закрыть")
    }
}
