/*
 * Supplies an OkHttp-backed Ktor client and the current wall-clock time in epoch milliseconds.
 */
package jalmenix.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp

fun platformClient(): HttpClient = HttpClient(OkHttp)

internal fun epochMillis(): Long = System.currentTimeMillis()
