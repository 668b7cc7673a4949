/*
 * Opens a MediaMetadataRetriever on the video URL with no extra headers and returns its default
 * frame. It releases the retriever whatever happens, so a failed read gives null and a failed
 * release is ignored.
 */
package sk.gov.renrilio.util

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

/**
 * Takes a preview frame from a video on the server. It blocks, so call it off the main thread.
 */
object ThumbnailGenerator {

    /** A frame of the video at the URL; null if it cannot be read. */
    fun retriveVideoFrameFromVideo(videoPath: String): Bitmap? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(videoPath, HashMap())
            retriever.frameAtTime
        } catch (e: Exception) {
            null
        } finally {
            try {
                retriever.release()
            } catch (e: Exception) {
            }
        }
    }
}
