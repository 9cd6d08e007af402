/*
 * The single activity hosts JalmenixScreen on the app's shared client. Each time the activity
 * resumes, it refreshes the client and re-registers push. Notification taps arrive as intent
 * extras, both on first launch and through onNewIntent. openLink turns those extras into a client
 * navigation call.
 */
package jalmenix.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

class MainActivity : ComponentActivity() {
    private val jalmenix get() = application as JalmenixApplication

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        openLink(intent)
        setContent {
            val client = jalmenix.client
            LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                client.refresh()
                jalmenix.registerNotifications()
            }
            JalmenixScreen(client, jalmenix::registerNotifications)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this tap's intent, not the one that first
        // launched the activity.
        setIntent(intent)
        openLink(intent)
    }

    private fun openLink(intent: Intent) {
        val target = intent.getStringExtra("target") ?: return
        jalmenix.client.openNotification(target, intent.getStringExtra("item") ?: "")
        // The extras are removed after use, so running openLink again on the same Intent returns
        // early instead of reopening the target.
        intent.removeExtra("target")
        intent.removeExtra("item")
    }
}
