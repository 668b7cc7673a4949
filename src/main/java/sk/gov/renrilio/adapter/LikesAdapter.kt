/*
 * Lists the users who liked an item, with each row showing the user's first name and a
 * circle-cropped profile picture. Tapping a row serializes that like's user to JSON and opens
 * ProfileViewerFragment through the fragment manager given to the constructor. Glide loads the
 * picture with the context saved in onCreateViewHolder.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.gson.Gson

import sk.gov.renrilio.R
import sk.gov.renrilio.entities.newsfeed.Like
import sk.gov.renrilio.fragments.ProfileViewerFragment

class LikesAdapter(private val likes: List<Like>, var fragmentManager: FragmentManager) :
    RecyclerView.Adapter<LikesAdapter.SearchPersonViewHolder>() {
    lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_likes, parent, false)
        context = parent.context
        return SearchPersonViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return likes.size
    }

    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {

        holder.bind(likes[position], context)

        holder.itemView.setOnClickListener { view ->

            val fragment = ProfileViewerFragment()
            val bundle = Bundle()
            val gson = Gson()
            // The user is passed as a Gson JSON string under the "user" key, so the receiving
            // fragment has to read that key and parse the string back into the same type.
            bundle.putString("user", gson.toJson(likes[position].user))
            fragment.setArguments(bundle)
            fragment.show(fragmentManager, "")

        }


    }

    class SearchPersonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val name: TextView = itemView.findViewById(R.id.name)
        private val face: ImageView = itemView.findViewById(R.id.face)


        fun bind(like: Like, context: Context) {
            name.text = like.user.firstName


            Glide.with(context).load("https://portal.example/uploads/profile-picture/" + like.user.profilePicture)
                .circleCrop()
                .into(face)

        }
    }
}
