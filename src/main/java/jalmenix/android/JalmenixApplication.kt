/*
 * Holds the app-wide ClientStore, built on first access with keystore-backed token storage. At
 * startup it creates the "family" notification channel that incoming messages are posted to.
 * registerNotifications sends the current push token to the client.
 */
package jalmenix.android

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import jalmenix.client.ClientStore

class JalmenixApplication : Application() {
    val client by lazy { ClientStore(BuildConfig.API_URL, AndroidTokens(this)) }

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("family", "Семейные события", NotificationManager.IMPORTANCE_DEFAULT))
    }

    fun registerNotifications() {
        // FirebaseMessaging.getInstance needs a default FirebaseApp, so push registration is
        // skipped when none was set up.
        if (FirebaseApp.getApps(this).isEmpty()) return
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            client.registerPush("android", token)
        }
    }
}
