/*
 * Sends a bearer-authenticated logout request and returns quietly on any 2xx status; any other
 * status becomes an ApiException that carries the status code and a decoded Failure.
 */
package jalmenix.client

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import jalmenix.contract.Failure
import jalmenix.contract.wireJson

internal suspend fun ClientStore.logout(token: String) {
    val response = http.post(url("/logout")) { bearerAuth(token) }
    if (response.status.isSuccess()) return
    val body = response.bodyAsText()
    // If the body is not valid Failure JSON, a fixed fallback message is used, so the real status
    // is still thrown.
    val failure = runCatching { wireJson.decodeFromString(Failure.serializer(), body) }
        .getOrElse { Failure("Сервис временно недоступен.") }
    throw ApiException(response.status.value, failure)
}
