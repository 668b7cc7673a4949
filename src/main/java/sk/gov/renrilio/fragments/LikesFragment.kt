package sk.gov.renrilio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.LikesAdapter
import sk.gov.renrilio.entities.newsfeed.Like

/**
 * Lists who liked a post, from the JSON list of Like in the "likes" argument. A row opens that
 * user's profile.
 */
class LikesFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_likes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val type = object : TypeToken<ArrayList<Like>>() {}.type
        val likes = Gson().fromJson<ArrayList<Like>>(arguments?.getString("likes"), type) ?: ArrayList()

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = LikesAdapter(likes, childFragmentManager)
        view.findViewById<View>(R.id.error).visibility = if (likes.isEmpty()) View.VISIBLE else View.GONE
        view.findViewById<View>(R.id.close).setOnClickListener { dismiss() }
    }
}
