package sk.gov.renrilio.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import sk.gov.renrilio.R
import sk.gov.renrilio.network.ApiClient
import java.io.File

/**
 * Shows the image named by the "imagePath" argument full screen: an http(s) URL, a file:// URI, a
 * local file path, or the bare file name of a PIS receipt on the server. A tap closes it.
 */
class FullScreenImageView : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_full_screen_image, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val image = view.findViewById<ImageView>(R.id.image)
        val path = arguments?.getString("imagePath")
        // Only PliDetail2Fragment passes a bare name: the receipt's name in the server's PIS folder.
        val source: Any? = when {
            path == null -> null
            path.startsWith("http://") || path.startsWith("https://") -> path
            path.startsWith("file://") -> Uri.parse(path)
            path.startsWith("/") -> File(path)
            else -> ApiClient.BASE_URL.removeSuffix("/") + "/uploads/pis_document/" + path
        }
        Glide.with(this).load(source).error(R.drawable.ic_default_file).into(image)
        image.setOnClickListener { dismiss() }
    }
}
