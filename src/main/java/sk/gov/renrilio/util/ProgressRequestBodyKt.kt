package sk.gov.renrilio.util

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import java.io.File

/**
 * A request body that streams a file and reports how much of it is written, as a percentage:
 * 0 first, then each new value up to 100. onProgress runs on the thread writing the body.
 */
class ProgressRequestBodyKt(
    private val file: File,
    private val contentType: String,
    private val onProgress: (Int) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = MediaType.parse(contentType)

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = file.length()
        var written = 0L
        var reported = 0
        onProgress(0)
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var read = input.read(buffer)
            while (read != -1) {
                sink.write(buffer, 0, read)
                written += read
                val percent = (written * 100 / total).toInt()
                if (percent != reported) {
                    reported = percent
                    onProgress(percent)
                }
                read = input.read(buffer)
            }
        }
        if (reported != 100) onProgress(100)
    }
}
