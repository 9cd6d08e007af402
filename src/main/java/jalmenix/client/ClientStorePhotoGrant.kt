/*
 * Fetches a photo grant using a bearer token. On success the body is decoded as a PhotoGrant;
 * otherwise an ApiException carries the status and a decoded Failure.
 */
package jalmenix.client

import io.ktor.client.request.bearerAuth
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

import jalmenix.contract.Failure
import jalmenix.contract.PhotoGrant
import jalmenix.contract.wireJson

internal suspend fun ClientStore.fetchPhotoGrant(id: String, token: String): PhotoGrant {
    val response = http.prepareGet(url("/photos/$id/grant")) { bearerAuth(token) }.execute()
    // The body is read as text before the status check so that one string serves both decoding
    // paths.
    val body = response.bodyAsText()
    if (!response.status.isSuccess()) {
        // Falls back to a generic failure when the error body is not a Failure
        val decoded = runCatching { wireJson.decodeFromString(Failure.serializer(), body) }.getOrElse { Failure("Сервис временно недоступен.") }
        throw ApiException(response.status.value, decoded)
    }
    return wireJson.decodeFromString(PhotoGrant.serializer(), body)
}
