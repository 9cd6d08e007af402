package jalmenix.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory

// Раскодирует байты удалённого фото в растр.
internal fun decodePhoto(data: ByteArray): Bitmap? =
    BitmapFactory.decodeByteArray(data, 0, data.size)
