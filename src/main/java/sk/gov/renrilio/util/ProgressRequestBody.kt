package sk.gov.renrilio.util

import android.os.Handler
import android.os.Looper
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File
import java.io.IOException

/**
 * A file upload body that tells its callbacks, on the main thread, how far the upload is (0..100),
 * then that it finished, or that writing it failed. The streaming is ProgressRequestBodyKt's.
 */
class ProgressRequestBody(file: File, contentType: String, private val callbacks: UploadCallbacks) : RequestBody() {

    interface UploadCallbacks {
        fun onProgressUpdate(percentage: Int)
        fun onError()
        fun onFinish()
    }

    private val handler = Handler(Looper.getMainLooper())

    private val body = ProgressRequestBodyKt(file, contentType) { percentage ->
        handler.post { callbacks.onProgressUpdate(percentage) }
    }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        try {
            body.writeTo(sink)
        } catch (e: IOException) {
            handler.post { callbacks.onError() }
            throw e
        }
        handler.post { callbacks.onFinish() }
    }
}
