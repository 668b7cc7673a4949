/*
 * Shows the post's comments in a dialog from the JSON passed in its arguments, and sends every
 * change to the server, updating the list only from the server's reply. Adding appends the
 * returned comment as a new row; liking and unliking rebuild the comment's likes list with copy
 * and put the comment back into its row. The refresh listener is static, so whichever screen set
 * it last gets every refresh, and nothing happens while it is null.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.CommentsAdapter
import sk.gov.renrilio.entities.newsfeed.Comment
import sk.gov.renrilio.entities.newsfeed.CommentLike
import sk.gov.renrilio.entities.newsfeed.Like
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService

/**
 * The comments on a news-feed post ("comments": JSON list of Comment, "newsFeedId": the post).
 * The signed-in user adds comments and likes or unlikes them; after each change that the server
 * accepts, the listener set through setOnRefreshListener reloads the feed.
 */
class CommentsFragment : DialogFragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var commentText: EditText
    lateinit var progressBar: ProgressBar
    lateinit var error: TextView
    lateinit var commentsAdapter: CommentsAdapter
    /**
     * Parsed from the arguments in onViewCreated and handed to the adapter there.
     */
    var comments: ArrayList<Comment> = ArrayList()
    var newsFeedId = 0
    var uid = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_comments, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        commentText = view.findViewById(R.id.commentText)
        progressBar = view.findViewById(R.id.progressBar)
        error = view.findViewById(R.id.error)

        val type = object : TypeToken<ArrayList<Comment>>() {}.type
        comments = Gson().fromJson<ArrayList<Comment>>(arguments?.getString("comments"), type) ?: ArrayList()
        // An absent argument reads as 0.
        newsFeedId = arguments?.getInt("newsFeedId") ?: 0
        // The signed-in user's id from preferences, or 0 if never stored. It is sent as the acting
        // user and picks out this user's likes.
        uid = SharedPref.getInt(requireContext(), "uid")

        commentsAdapter = CommentsAdapter(uid, comments, childFragmentManager, OnCommentAction())
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = commentsAdapter
        // Shows the empty message when no comments were passed.
        showEmpty()

        view.findViewById<View>(R.id.send).setOnClickListener { addComment() }
        view.findViewById<View>(R.id.close).setOnClickListener { dismiss() }
    }

    private fun showEmpty() {
        error.visibility = if (comments.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun apiService() = ApiClient.getClient(requireContext()).create(ApiService::class.java)

    private fun addComment() {
        // Trimmed, so a comment made only of spaces counts as empty and is not sent.
        val text = commentText.text.toString().trim()
        if (text.isEmpty()) {
            commentText.error = "Write a comment"
            return
        }
        progressBar.visibility = View.VISIBLE
        // The field keeps its text until the server returns the comment, so a failed send can be
        // retried.
        apiService().addComment(newsFeedId, NewComment(text), uid.toString()).enqueue(object : Callback<Comment> {
            override fun onResponse(call: Call<Comment>, response: Response<Comment>) {
                progressBar.visibility = View.GONE
                val comment = response.body()
                // A reply with no body, such as one with an error status, is treated as a failure.
                if (comment == null) {
                    Toast.makeText(activity, "Unable to add the comment", Toast.LENGTH_SHORT).show()
                    return
                }
                commentsAdapter.addComment(comment)
                commentsAdapter.notifyItemInserted(comments.size - 1)
                commentText.setText("")
                showEmpty()
                // Runs only after the server has accepted the comment.
                onRequiredRefresh?.onRefresh()
            }

            override fun onFailure(call: Call<Comment>, t: Throwable) {
                progressBar.visibility = View.GONE
                Toast.makeText(activity, "Unable to add the comment", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The adapter flips the row at once; the comment's likes list, from which the row is rebuilt
     * on every bind, changes once the server has accepted the like or unlike.
     */
    inner class OnCommentAction : CommentsAdapter.CommentActionListener {
        override fun onLikeComment(comment: Comment, position: Int) {
            apiService().likeComment(newsFeedId, comment.id, uid.toString()).enqueue(object : Callback<CommentLike> {
                override fun onResponse(call: Call<CommentLike>, response: Response<CommentLike>) {
                    // No body, or no user in the body, counts as a failure, which rebinds the row
                    // to its old state.
                    val user = response.body()?.user ?: return onLikeFailed(position)
                    // Gson leaves a user without a picture with a null profilePicture.
                    val like = Like(user, user.firstName.orEmpty(), user.profilePicture.orEmpty())
                    // Any earlier like by this user is dropped before the new one is appended, so
                    // each user holds one like. For example, likes from users 3 and 7 with uid 7
                    // become user 3's like plus the new like.
                    updated(comment.copy(likes = comment.likes.filter { it.user.id != uid } + like), position)
                }

                override fun onFailure(call: Call<CommentLike>, t: Throwable) = onLikeFailed(position)
            })
        }

        override fun onUnlikeComment(comment: Comment, position: Int) {
            apiService().unlikeComment(newsFeedId, comment.id, uid.toString()).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // The unlike reply has no content to read, so only the status code signals
                    // success.
                    if (!response.isSuccessful) return onLikeFailed(position)
                    // Removes every like by this user; if there are none, the list stays the same.
                    updated(comment.copy(likes = comment.likes.filter { it.user.id != uid }), position)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) = onLikeFailed(position)
            })
        }
    }

    /** Puts the comment as the server now holds it into its row, and has the feed reloaded. */
    private fun updated(comment: Comment, position: Int) {
        commentsAdapter.updateComment(comment)
        // position is the row that was tapped when the request was sent.
        commentsAdapter.notifyItemChanged(position)
        onRequiredRefresh?.onRefresh()
    }

    /** Rebinding the row shows the like state the comment's likes still hold. */
    private fun onLikeFailed(position: Int) {
        commentsAdapter.notifyItemChanged(position)
        Toast.makeText(activity, "Unable to update the like", Toast.LENGTH_SHORT).show()
    }

    /**
     * The body of an add-comment request, holding just the trimmed text.
     */
    private data class NewComment(val commentText: String)

    companion object {
        /**
         * Static, so one listener is shared by every instance and kept after the dialog closes;
         * null means no refresh is asked for.
         */
        var onRequiredRefresh: OnRequiredRefresh? = null
        fun setOnRefreshListener(listener: OnRequiredRefresh) {
            onRequiredRefresh = listener
        }
    }
}
