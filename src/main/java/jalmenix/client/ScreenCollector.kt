/*
 * Adapts a callback into a FlowCollector, passing each emitted Screen to it.
 */
package jalmenix.client

import kotlinx.coroutines.flow.FlowCollector

internal class ScreenCollector(private val block: (Screen) -> Unit) : FlowCollector<Screen> {
    override suspend fun emit(value: Screen) = block(value)
}
