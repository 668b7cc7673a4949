/*
 * Plays the video whose address arrives in the "videoUrl" intent extra, in a VideoView with
 * standard playback controls. The spinner stays visible until the player reports that it is
 * prepared.
 */
package sk.gov.renrilio.activities

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import sk.gov.renrilio.R

class VideoPlayerActivity : AppCompatActivity() {

    lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        val videoView = findViewById<VideoView>(R.id.videoView)
        progressBar = findViewById(R.id.progressBar)
        // Only exceptions thrown while setting up playback reach the catch; errors the player
        // reports later are not handled here.
        try {
            val videoUrl = intent.getStringExtra("videoUrl")
            progressBar.visibility = View.VISIBLE
            val mediaController = MediaController(this)
            mediaController.setAnchorView(videoView)
            val uri = Uri.parse(videoUrl)
            videoView.setMediaController(mediaController)
            videoView.setVideoURI(uri)
            videoView.start()
            // Registered after start(), this listener hides the spinner once the stream is ready
            // to play.
            videoView.setOnPreparedListener {
                progressBar.visibility = View.GONE
            }
        } catch (e: Exception) {
            Toast.makeText(this, "Error connecting", Toast.LENGTH_SHORT).show()
        }

    }

}
