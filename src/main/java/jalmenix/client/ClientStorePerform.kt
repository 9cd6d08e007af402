/*
 * Runs a suspending action behind a delayed loading indicator, turns failures into a message with
 * a paper role, then always clears busy and re-renders.
 */
package jalmenix.client

import java.util.concurrent.CancellationException

import jalmenix.design.PaperRole

internal suspend fun ClientStore.performWithFeedback(block: suspend () -> Unit) {
    try {
        withDelayedLoading({ showLoading = it; if (it) render() }, block)
    } catch (failure: CancellationException) {
        // Cancellation is rethrown first because it is also an Exception and would otherwise show
        // a connection error.
        throw failure
    } catch (failure: ApiException) {
        if (failure.failure.code == "price_changed") price = failure.failure.currentPrice
        message = failure.failure.message
        messagePaper = if (failure.failure.code == "price_changed") PaperRole.WARN else PaperRole.BAD
    } catch (failure: Exception) {
        message = "Связь с сервисом прервалась. Попробуй ещё раз."
        messagePaper = PaperRole.BAD
    } finally {
        busy = false
        render()
    }
}
