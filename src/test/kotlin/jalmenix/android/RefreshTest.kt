/*
 * Checks pull-to-refresh timing and errors: new tasks appear after a pull, the loading indicator
 * waits before showing, taps during a running call are ignored, and a dead backend yields a
 * connection error.
 */
package jalmenix.android

import android.os.Looper
import jalmenix.client.UiAction
import jalmenix.contract.Operation
import java.time.Duration
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RefreshTest : AppHarness() {
    @Test fun pullRefreshesWithDelayedLoadingAndReportsErrors() {
        val (parent, _) = family("Маша")
        signInParent()
        see("Заданий пока нет")
        parent.command(Operation.TASK_CREATE, null, "title" to "Полить цветы", "amount" to "10", "mode" to "one")
        pull()
        see("Полить цветы")
        // A one-count latch, released below, keeps the pull's call from finishing while the main
        // looper is advanced by hand.
        hold = CountDownLatch(1)
        pull(wait = false)
        // A tap while a call runs is dropped, not queued.
        app.client.tap(UiAction("Магазин", "shop"), emptyMap(), null)
        // At 1.5 s the indicator is still hidden and by 2.1 s it shows, so loading appears only
        // after a delay between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertFalse(app.client.screen.value.showLoading)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(app.client.screen.value.showLoading)
        hold.countDown()
        until("still loading") { !app.client.screen.value.showLoading && !app.client.screen.value.busy }
        // The route is still tasks, so the shop tap made during the call left no trace.
        assertEquals("tasks:", app.client.screen.value.identity)
        // With the backend down, a pull ends in the connection-lost message.
        down = true
        pull()
        see("Связь с сервисом прервалась. Попробуй ещё раз.")
    }
}
