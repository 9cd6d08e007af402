/*
 * Covers the in-app event list and push messages. The first test opens an event from the bell,
 * lands on its task, and leaves the other event marked new. The second registers a push token
 * once, delivers a notification message, and replays the notification's intent into the running
 * activity to reach the task's review action.
 */
package jalmenix.android

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.hasText
import com.google.firebase.messaging.RemoteMessage
import jalmenix.contract.Operation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest : AppHarness() {
    @Test fun openingAnEventMarksItReadAndGoesToItsTarget() {
        val (parent, kids) = family("Маша")
        parent.command(Operation.TASK_CREATE, null, "title" to "Полить цветы", "amount" to "10", "mode" to "one")
        parent.command(Operation.REWARD_CREATE, null, "title" to "Кино", "price" to "10", "rewardKind" to "once")
        join(parent.code(kids[0]))
        // While unread events exist, the bell carries this description; the list shows both the
        // reward and task events created above.
        tapDescribed("Есть новые уведомления")
        see("Новая награда: Кино")
        // Opening the task event routes to that task, where the child is offered to claim it.
        tap("Новое задание: Полить цветы")
        see("Взять задание")
        tapDescribed("Есть новые уведомления")
        // Of the two events, only the opened one loses its new mark, so exactly one "Новое" node
        // remains.
        until("the opened event is still new") { compose.onAllNodes(hasText("Новое")).fetchSemanticsNodes().size == 1 }
    }

    @Test fun pushTokenIsRegisteredOnceAndMessagesRefreshAndOpenTheTarget() {
        val (parent, kids) = family("Маша")
        signInParent()
        see("Заданий пока нет")
        val messaging = Robolectric.buildService(JalmenixMessaging::class.java).create().get()
        messaging.onNewToken("token-1")
        val me = parent.dashboard().profile.id
        until("no push registration") { backend.pushTokens[me] == listOf("android" to "token-1") }
        // A later pull must not register the token again: the list still holds a single pair.
        pull()
        assertEquals(listOf("android" to "token-1"), backend.pushTokens[me])
        val task = submitted(parent, childPhone(parent, kids[0]), "Сделать уроки", 20)
        // Granted before the message arrives so the app may post the notification that single()
        // expects below.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The bundle carries notification title and body keys, plus target, item and event data
        // that name the submitted task.
        messaging.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.notification.title", "Маша отправила результат")
            putString("gcm.notification.body", "Сделать уроки")
            putString("target", "task")
            putString("item", task)
            putString("event", "event-1")
        }))
        // Receiving the message refreshes the open screen, so the submitted task shows up.
        see("Сделать уроки")
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's PendingIntent holds the intent that a tap would deliver.
        val opened = shadowOf(notice.contentIntent).savedIntent
        // The running activity gets the tapped notification's intent, as the system hands it on.
        val onNewIntent = MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
        val launched = compose.activity.intent
        // Replayed on the UI thread; the review button with the 20-coin amount proves the intent
        // routes to its task.
        compose.runOnIdle { onNewIntent.invoke(compose.activity, opened) }
        see("Подтвердить и начислить 20 котиков")
        // ActivityScenario knows its activity by the launching intent, which onNewIntent replaced.
        compose.activity.intent = launched
    }
}
