package jalmenix.client

import kotlinx.coroutines.Job

/** A running subscription or load; cancel stops it. */
class Observation(private val job: Job) {
    fun cancel() = job.cancel()
}
