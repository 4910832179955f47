package app.dorverex.field.ui.bugreport

import androidx.compose.ui.graphics.ImageBitmap

/**
 * One attached screenshot: its JPEG bytes and a thumbnail bitmap.
 */
class BugScreenshot(val jpeg: ByteArray, val thumbnail: ImageBitmap)
