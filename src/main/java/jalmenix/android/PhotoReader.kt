package jalmenix.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri

// Читает выбранные фото в байты, не больше capacity штук; файл, который не удалось прочесть,
// пропускается, не ломая остальные.
internal fun readPhotos(uris: List<Uri>, capacity: Int, context: Context): List<ByteArray> =
    uris.take(capacity).mapNotNull { uri -> runCatching { readPhoto(context.contentResolver, uri) }.getOrNull() }

// Байты одного выбранного фото.
internal fun readPhoto(resolver: ContentResolver, uri: Uri): ByteArray =
    requireNotNull(resolver.openInputStream(uri)) { "Фото недоступно" }.use { it.readBytes() }
