/*
 * Checks that a session survives access token expiry by rotating its refresh token, survives an
 * app restart, and ends on logout with the stored tokens cleared. A second test edits the profile
 * name and avatar.
 */
package jalmenix.android

import androidx.compose.ui.test.hasContentDescription
import jalmenix.stubs.ACCESS_MILLIS
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest : AppHarness() {
    @Test fun sessionIsKeptRotatedAndEnded() {
        signInParent()
        see("Создать семью")
        val stored = AndroidTokens(app).read()
        // Moving past the access lifetime forces a refresh. An empty message and a changed stored
        // token show the rotation succeeded.
        now += ACCESS_MILLIS
        pull()
        assertEquals("", app.client.screen.value.message)
        assertNotEquals(stored, AndroidTokens(app).read())
        // The restarted instance signs back in from the stored tokens alone.
        val restarted = restart()
        until("no sign-in after the restart") { restarted.client.screen.value.title == "Создать семью" }
        tap("Профиль")
        tap("Выйти")
        see("Я родитель")
        assertNull(AndroidTokens(app).read())
        // With no tokens left, a fresh restart opens on the signed-out title.
        assertEquals("Котики", restart().client.screen.value.title)
    }

    @Test fun profileNameAndAvatarChange() {
        family("Маша")
        signInParent()
        tap("Профиль")
        type("Имя", "Мама")
        tap("Аватар")
        pickPhotos(1)
        tap("Сохранить")
        see("Профиль сохранён.")
        see("Мама")
        // Searched in the unmerged tree, so a description inside a merged node is still found.
        until("no avatar") { compose.onAllNodes(hasContentDescription("Фото"), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        tap("Выйти")
        see("Я родитель")
    }
}
