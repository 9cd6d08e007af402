/*
 * Handles push traffic. A new token is registered with the client, and every message makes the
 * client refresh. A message with a notification payload is also shown, but only if permission
 * allows. Tapping it opens MainActivity with "target" and "item" extras, which the activity hands
 * to the client. Client calls are posted to the main looper because these callbacks run off the
 * main thread.
 */
package jalmenix.android

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class JalmenixMessaging : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        Handler(mainLooper).post {
            (application as JalmenixApplication).client.registerPush("android", token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // This refresh runs for every message, including data-only ones and ones whose
        // notification is dropped below.
        Handler(mainLooper).post { (application as JalmenixApplication).client.refresh() }
        val notification = message.notification ?: return
        // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS permission.
        // Without it the notification is skipped, but the refresh has already been queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        val opened = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("target", message.data["target"])
            putExtra("item", message.data["item"])
        }
        // The request code comes from the event id's hash, so different events get separate
        // PendingIntents. A repeated event reuses its own, and FLAG_UPDATE_CURRENT swaps in the
        // new extras. With no id, "" hashes to 0.
        val intent = PendingIntent.getActivity(
            this,
            (message.data["event"] ?: message.messageId ?: "").hashCode(),
            opened,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notice = Notification.Builder(this, "family")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setContentIntent(intent)
            .setAutoCancel(true)
            .build()
        // The tag uses the same key with a fixed id of 0, so a repeated event replaces its earlier
        // notification instead of adding another one.
        val key = message.data["event"] ?: message.messageId ?: ""
        getSystemService(NotificationManager::class.java)!!.notify(key, 0, notice)
    }
}
