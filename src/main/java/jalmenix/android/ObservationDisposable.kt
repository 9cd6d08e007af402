package jalmenix.android

import androidx.compose.runtime.DisposableEffectResult

import jalmenix.client.Observation

// Отменяет наблюдение, когда эффект покидает композицию.
class ObservationDisposable(private val observation: Observation) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() = observation.cancel()
}
