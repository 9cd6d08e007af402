/*
 * Runs a block and sets a loading flag only if the block outlasts the theme's progress delay.
 */
package jalmenix.client

import jalmenix.design.ThemeCatalog
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun withDelayedLoading(update: (Boolean) -> Unit, block: suspend () -> Unit) {
    coroutineScope {
        val indicator = launch {
            delay(ThemeCatalog.default.feedback.progressDelayMillis.toLong())
            update(true)
        }
        try {
            block()
        } finally {
            // Cancelling first stops a late true after the false below; false is still sent if the
            // block throws.
            indicator.cancel()
            update(false)
        }
    }
}
