/*
 * Drives the app through the shared harness to check client bookkeeping: a profile photo is not
 * sent again once a save has succeeded, a refresh token the backend refuses ends the session, and
 * one push token registration is made per signed-in profile. Each test seeds the backend first,
 * acts through the UI, and then checks backend counters or the stored tokens.
 */
package jalmenix.android

import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import jalmenix.stubs.ACCESS_MILLIS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientStoreTest : AppHarness() {
    @Test fun aSucceededCommandClearsItsPendingPhotos() {
        family("Маша")
        signInParent()
        tap("Профиль")
        tap("Аватар")
        pickPhotos(1)
        tap("Сохранить")
        see("Профиль сохранён.")
        // Saving again after the first save succeeded must not resend the photo, so the upload
        // counter is expected to settle at 2.
        tap("Сохранить")
        until("no second upload") { uploads == 2 }
    }

    @Test fun aRejectedRefreshEndsTheSession() {
        signInParent()
        see("Создать семью")
        // A refresh token the backend never issued replaces the stored one. The clock jump then
        // lapses the access token, so the pull has to refresh and is refused.
        AndroidTokens(app).write("refresh-from-elsewhere")
        now += ACCESS_MILLIS
        pull()
        see("Я родитель")
        assertNull(AndroidTokens(app).read())
    }

    @Test fun pushIsRegisteredOncePerSignedInProfile() {
        val (parent, kids) = family("Маша")
        val messaging = Robolectric.buildService(JalmenixMessaging::class.java).create().get()
        messaging.onNewToken("token-1")
        signInParent()
        see("Заданий пока нет")
        val mama = parent.dashboard().profile.id
        // The token given to the service before sign-in is registered for the parent once a
        // profile exists.
        until("no push registration") { backend.pushTokens[mama] == listOf("android" to "token-1") }
        // A data message refreshes too, and posts no notification.
        messaging.onMessageReceived(RemoteMessage(Bundle().apply { putString("target", "task") }))
        // After logout the same device token must be registered for the child, while the parent's
        // list still holds exactly one pair.
        logout()
        join(parent.code(kids[0]))
        until("no registration for the child") { backend.pushTokens[kids[0].id] == listOf("android" to "token-1") }
        assertEquals(listOf("android" to "token-1"), backend.pushTokens[mama])
    }
}
