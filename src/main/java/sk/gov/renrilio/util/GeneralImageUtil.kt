package sk.gov.renrilio.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File

/**
 * Prepares a camera or gallery image for upload: decodes it sampled down to about height x width,
 * turns it upright from its EXIF orientation, and saves it as a JPEG in the app's files.
 */
class GeneralImageUtil(private val height: Int, private val width: Int) {

    /**
     * The file:// Uri of the prepared copy, saved under the folder folderName in the app's files
     * directory. If the image cannot be read, the Uri given is returned unchanged.
     */
    fun handleSamplingAndRotationBitmap(context: Context?, imageUri: Uri?, folderName: String): Uri {
        if (context == null || imageUri == null) return imageUri ?: Uri.EMPTY
        val resolver = context.contentResolver

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return imageUri

        val options = BitmapFactory.Options().apply { inSampleSize = sampleSize(bounds.outWidth, bounds.outHeight) }
        val sampled = resolver.openInputStream(imageUri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return imageUri
        val degrees = resolver.openInputStream(imageUri)?.use { ExifInterface(it).rotationDegrees } ?: 0
        val upright = if (degrees == 0) sampled else {
            val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
            Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true)
                .also { if (it !== sampled) sampled.recycle() }
        }

        val dir = File(context.filesDir, folderName).apply { mkdirs() }
        val file = File(dir, "IMG_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { upright.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        upright.recycle()
        return Uri.fromFile(file)
    }

    /** The largest power of two that keeps both sides at least height x width. */
    private fun sampleSize(imageWidth: Int, imageHeight: Int): Int {
        val minHeight = height.coerceAtLeast(1)
        val minWidth = width.coerceAtLeast(1)
        var size = 1
        while (imageHeight / (size * 2) >= minHeight && imageWidth / (size * 2) >= minWidth) size *= 2
        return size
    }
}
