package sk.gov.renrilio.util

import android.content.Context
import android.net.Uri

/**
 * PathUtil bound to a context, for callers that keep the context with the helper.
 */
class PathUtil2(private val context: Context?) {

    fun getPath(uri: Uri): String = PathUtil.getPath(context, uri)
}
