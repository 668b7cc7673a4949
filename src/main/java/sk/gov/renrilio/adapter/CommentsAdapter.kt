/*
 * Shows a list of comments with the author's name, picture and like count. It lets the user toggle
 * a like and open the author's profile. Like taps go to the CommentActionListener, and the row
 * also updates its own icon and count at once. Like state is rebuilt from each comment's likes
 * list on every bind, using uid to spot the current user. The update methods only change the
 * backing list, so the caller must notify the adapter before rows redraw.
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
import sk.gov.renrilio.entities.newsfeed.Comment
import sk.gov.renrilio.fragments.ProfileViewerFragment

class CommentsAdapter(
    private val uid: Int,
    private val comments: MutableList<Comment>,
    private val fragmentManager: FragmentManager,
    private val actionListener: CommentActionListener


) :  RecyclerView.Adapter<CommentsAdapter.CommentViewHolder>() {

    interface CommentActionListener {
        fun onLikeComment(comment: Comment, position: Int)
        fun onUnlikeComment(comment: Comment, position: Int)
    }

    /**
     * Taken from the parent in onCreateViewHolder and later used by Glide in bind, so it is set
     * before any image load.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.listview_row_comments, parent, false)
        return CommentViewHolder(view)
    }

    override fun onBindViewHolder(holder: CommentViewHolder, position: Int) {
        val comment = comments[position]
        holder.bind(comment, position)
    }

    override fun getItemCount(): Int = comments.size

    inner class CommentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.name)
        private val commentText: TextView = view.findViewById(R.id.comment)
        private val face: ImageView = view.findViewById(R.id.face)
        private val likeButton: ImageView = view.findViewById(R.id.likeButton)
        private val likesCount: TextView = view.findViewById(R.id.likesCount)

        fun bind(comment: Comment, position: Int) {
            // Recomputed from the likes list on every bind, so values written earlier by the click
            // handler or updateCommentLikeStatus are replaced here unless likes changed too.
            comment.likesCount = comment.likes.size
            comment.isLikedByCurrentUser = comment.likes.any { it.user.id == uid }

            name.text = comment.user.firstName
            commentText.text = comment.commentText

            // The profile picture name is appended to a fixed upload path and drawn cropped to a
            // circle.
            Glide.with(context)
                .load("https://portal.example/uploads/profile-picture/" + comment.user.profilePicture)
                .circleCrop()
                .into(face)

            updateLikeCount(comment.likesCount)
            updateLikeButton(comment.isLikedByCurrentUser)

            // The listener is called before the toggle, so it sees the state before the tap. For
            // example, unliked with 3 likes calls onLikeComment and then shows a filled icon with
            // 4.
            likeButton.setOnClickListener {
                if (comment.isLikedByCurrentUser) {
                    actionListener.onUnlikeComment(comment, position)
                } else {
                    actionListener.onLikeComment(comment, position)
                }

                // Toggle like status
                comment.isLikedByCurrentUser = !comment.isLikedByCurrentUser
                comment.likesCount += if (comment.isLikedByCurrentUser) 1 else -1
                updateLikeButton(comment.isLikedByCurrentUser)
                updateLikeCount(comment.likesCount)
            }

            // Tapping the row passes the author to ProfileViewerFragment as a JSON string under
            // the "user" argument and shows it with an empty tag.
            itemView.setOnClickListener {
                val profileViewerFragment = ProfileViewerFragment()
                val args = Bundle()
                val gson = Gson()
                args.putString("user", gson.toJson(comment.user))
                profileViewerFragment.arguments = args
                profileViewerFragment.show(fragmentManager, "")
            }
        }

        private fun updateLikeButton(isLiked: Boolean) {
            likeButton.setImageResource(if (isLiked) R.drawable.ic_like_filled else R.drawable.ic_like_outline)
        }

        private fun updateLikeCount(count: Int) {
            likesCount.text = count.toString()
        }
    }


    fun updateComment(updatedComment: Comment) {
        // Matches by id and does nothing when no comment has that id.
        val index = comments.indexOfFirst { it.id == updatedComment.id }
        if (index != -1) {
            comments[index] = updatedComment
        }
    }

    fun updateComments(newComments: List<Comment>) {
        comments.clear()
        comments.addAll(newComments)
    }

    fun updateCommentLikeStatus(position: Int, isLiked: Boolean, likesCount: Int) {
        // Positions outside the list are ignored rather than throwing.
        if (position in comments.indices) {
            val comment = comments[position]
            comment.isLikedByCurrentUser = isLiked
            comment.likesCount = likesCount
        }
    }
    /**
     * New comments go to the end of the list.
     */
    fun addComment(newComment: Comment) {
        comments.add(newComment)
    }

}
