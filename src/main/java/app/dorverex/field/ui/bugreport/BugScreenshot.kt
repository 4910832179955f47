package app.dorverex.field.ui.bugreport

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max

/** Longest side of an uploaded screenshot, in pixels. */
private const val SCREENSHOT_MAX_DIMEN = 1600

/** Longest side of the thumbnail shown in the sheet, in pixels. */
private const val THUMBNAIL_MAX_DIMEN = 240

/**
 * One attached screenshot: its JPEG bytes and a thumbnail bitmap.
 */
class BugScreenshot(val jpeg: ByteArray, val thumbnail: ImageBitmap)

/** Scales [bitmap] to fit within [maxDimen] on its longest side (never enlarges). */
private fun fitWithin(bitmap: Bitmap, maxDimen: Int): Bitmap {
    val longest = max(bitmap.width, bitmap.height)
    if (longest <= maxDimen) return bitmap
    val scale = maxDimen.toFloat() / longest
    return Bitmap.createScaledBitmap(
        bitmap,
        (bitmap.width * scale).toInt().coerceAtLeast(1),
        (bitmap.height * scale).toInt().coerceAtLeast(1),
        true,
    )
}

/** Re-encodes [bitmap] as the JPEG that is uploaded, plus a small thumbnail for the sheet. */
internal fun encodeScreenshot(bitmap: Bitmap): BugScreenshot {
    val out = ByteArrayOutputStream()
    fitWithin(bitmap, SCREENSHOT_MAX_DIMEN).compress(Bitmap.CompressFormat.JPEG, 85, out)
    return BugScreenshot(out.toByteArray(), fitWithin(bitmap, THUMBNAIL_MAX_DIMEN).asImageBitmap())
}

/** Decodes the image behind [uri] (e.g. one chosen in the image picker). */
internal fun decodeImage(context: Context, uri: Uri): Bitmap =
    context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        ?: throw IOException("That image could not be read.")
