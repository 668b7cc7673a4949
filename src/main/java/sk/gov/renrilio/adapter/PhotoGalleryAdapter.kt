/*
 * Shows post images in a RecyclerView, one row per image, loading each picture with Glide from a
 * fixed upload path with the image's file name appended. The adapter keeps the parent's context
 * from row creation and passes it to the holder each time a row is bound.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.newsfeed.PostImage

class PhotoGalleryAdapter(val postImages: List<PostImage>): RecyclerView.Adapter<PhotoGalleryAdapter.SearchPersonViewHolder>() {

    /**
     * Set in onCreateViewHolder. RecyclerView creates a holder before binding it, so
     * onBindViewHolder finds this initialised.
     */
    lateinit var context: Context

    class SearchPersonViewHolder(view: View): RecyclerView.ViewHolder(view) {
        private val image: ImageView = view.findViewById(R.id.image)

        fun bind(postImage: PostImage, context: Context) {
            // The file name is joined directly onto the base path with no encoding or null check.
            Glide.with(context).load("https://farm-records.example/uploads/posts/" + postImage.fileName).into(image)

        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        context = parent.context
        return SearchPersonViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.listview_row_photo_gallery, parent, false))
    }

    override fun getItemCount(): Int {
        return postImages.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        return holder.bind(postImages[position], context)

    }
}
