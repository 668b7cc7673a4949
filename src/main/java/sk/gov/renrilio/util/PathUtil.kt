package sk.gov.renrilio.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * Maps a picked image's Uri to a file path that File can open: a file:// Uri gives its own path;
 * a content:// Uri is copied into the cache directory first.
 */
object PathUtil {

    /** The file path of the Uri; "" when there is none to give. */
    fun getPath(context: Context?, uri: Uri?): String {
        if (uri == null) return ""
        if (context == null || uri.scheme != ContentResolver.SCHEME_CONTENT) return uri.path ?: ""
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment ?: "file"
        val dir = File(context.cacheDir, "picked").apply { mkdirs() }
        val file = File(dir, "${System.currentTimeMillis()}_${name.substringAfterLast('/')}")
        val input = resolver.openInputStream(uri) ?: return ""
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.absolutePath
    }
}
