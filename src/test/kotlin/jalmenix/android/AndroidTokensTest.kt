/*
 * Checks that AndroidTokens keeps the refresh token encrypted in the "session" preferences, so the
 * plain text never appears, and that a new instance can read it back. A stored value it cannot
 * read returns null and is removed, and writing null clears the token.
 */
package jalmenix.android

import android.content.Context
import jalmenix.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AndroidTokensTest {
    @Test fun tokensAreStoredEncryptedAndUnreadableOnesDropped() {
        AndroidKeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        val saved = context.getSharedPreferences("session", Context.MODE_PRIVATE)
        AndroidTokens(context).write("refresh-1")
        assertFalse(saved.getString("refresh", null)!!.contains("refresh-1"))
        assertEquals("refresh-1", AndroidTokens(context).read())
        // A value written by hand, not by write, must read as null and be deleted rather than
        // throw.
        saved.edit().putString("refresh", "no-colon").commit()
        assertNull(AndroidTokens(context).read())
        assertFalse(saved.contains("refresh"))
        // Writing a real token and then null must leave nothing to read.
        AndroidTokens(context).write("refresh-2")
        AndroidTokens(context).write(null)
        assertNull(AndroidTokens(context).read())
    }
}
