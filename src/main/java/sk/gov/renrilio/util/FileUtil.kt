package sk.gov.renrilio.util

import android.content.Context
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

/**
 * Saves downloaded response bodies to files.
 */
class FileUtil {

    /**
     * Streams the body into the file, making its folder if needed; false, with no partial file
     * left, if there is no body or a write fails.
     */
    fun writeResponseBodyToDisk(context: Context, file: File, body: ResponseBody?): Boolean {
        if (body == null) return false
        return try {
            file.parentFile?.mkdirs()
            body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            true
        } catch (e: IOException) {
            file.delete()
            false
        }
    }
}
