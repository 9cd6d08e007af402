/*
 * The app's start here, where Robolectric is its Android host: installs the Keystore stand-in,
 * starts the stand-in backend at BuildConfig.API_URL, lets Robolectric create JalmenixApplication
 * and MainActivity from the app's manifest, prints the texts of the first screen and writes a
 * screenshot to target/screenshots/start.png (native graphics only). Run as the README says.
 */
package jalmenix.stubs

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import jalmenix.android.BuildConfig
import jalmenix.android.MainActivity
import java.io.File
import java.net.URI
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val server = run {
        AndroidKeyStoreStandIn.install()
        Backend().start(URI(BuildConfig.API_URL).port)
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        println("Котики: ${compose.activity.application.javaClass.name} / ${compose.activity.javaClass.name} on ${BuildConfig.API_URL}")
        compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
            .forEach { println("  ${it.text}") }
        val window = compose.activity.window
        runCatching {
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            var result = -1
            PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
            check(result == PixelCopy.SUCCESS) { "PixelCopy gave $result" }
            File("target/screenshots").mkdirs()
            File("target/screenshots/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: target/screenshots/start.png")
        }.onFailure { println("No screenshot (${it.message}); it needs -Drobolectric.graphicsMode=NATIVE on x86_64") }
        server.stop(0)
    }
}
