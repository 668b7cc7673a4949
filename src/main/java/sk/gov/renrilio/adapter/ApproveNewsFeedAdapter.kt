/*
 * Lists news-feed posts in a RecyclerView so they can be approved or rejected, each row showing
 * the author, relative time, like and comment counts, the first post image or a video frame, and
 * an approval switch. onCreateViewHolder stores the parent's context in the adapter, and the row
 * binding, click handlers and both network methods all read it. onBindViewHolder fills a row
 * through the holder's bind and then attaches listeners for the post at that position. Turning the
 * switch off or tapping reject opens an ApproveCommentFragment, after first registering a reason
 * listener on the fragment class, and the listener passes the typed reason to changeNewsFeedStatus
 * or rejectNewsFeed. Those methods send a Retrofit call and, on success, update the post's
 * isActive flag or remove the post from newsFeeds.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.VideoPlayerActivity
import sk.gov.renrilio.entities.newsfeed.NewsFeed
import sk.gov.renrilio.fragments.ApproveCommentFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.ThumbnailGenerator

/**
 * Rows are read from newsFeeds by position, and a successful rejection removes the post from this
 * same list. userId is unwrapped with !! by both network methods, so it must be non-null before an
 * approval or rejection is sent, or a NullPointerException is thrown.
 */
class ApproveNewsFeedAdapter(val newsFeeds: ArrayList<NewsFeed>, var fragmentManager: FragmentManager, var onLikeClick: OnLikeClick, var onShareClick: OnShareClick, onlikeCountClick: OnLikeCountClick, var onImageClick: OnImageClick, var onApproverClick: OnApproverClick, var userId: Int?) :
    RecyclerView.Adapter<ApproveNewsFeedAdapter.SearchPersonViewHolder>() {

    var onLikeCountClick: OnLikeCountClick = onlikeCountClick

    /**
     * Looks up the row's views once per holder, so each bind only writes values into them.
     */
    class SearchPersonViewHolder constructor(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        private val userName: TextView = itemView.findViewById(R.id.userName)
        private val chronology: TextView = itemView.findViewById(R.id.chronology)
        private val post: TextView = itemView.findViewById(R.id.post)
        private val like: TextView = itemView.findViewById(R.id.like)
        private val comment: TextView = itemView.findViewById(R.id.comment)
        private val likeCount: TextView = itemView.findViewById(R.id.likeCount)
        private val profilePic: ImageView = itemView.findViewById(R.id.profilePic)
        private val cardView: CardView = itemView.findViewById(R.id.cardView)
        private val image: ImageView = itemView.findViewById(R.id.image)
        private val approveSwitch: Switch = itemView.findViewById(R.id.approveSwitch)
        private val reject: TextView = itemView.findViewById(R.id.reject)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)
        private val imageLabel: TextView = itemView.findViewById(R.id.imageLabel)
        private val approvedBy: TextView = itemView.findViewById(R.id.approver)

        /**
         * Holders are recycled, so visibility and text are set in both branches of each choice;
         * otherwise a row would keep the state of the post it showed before.
         */
        fun bind(newsFeed: NewsFeed, context: Context) {
            userName.text = newsFeed.user.firstName
            chronology.text = DatetimeUtil().covertTimeToText(newsFeed.publishedDate)
            post.text = newsFeed.post

            approvedBy.visibility = View.VISIBLE
            // A post counts as approved only when its approver has a first name; a missing
            // approver or a null name both show "Not Approved".
            if (newsFeed.approvedBy?.firstName != null) {
                approvedBy.text = "Approved By: ${newsFeed.approvedBy?.firstName}"
            } else {
                approvedBy.text = "Not Approved"
            }

            // The like count appears twice: with three likes, likeCount reads "3 likes" and like
            // reads "3".
            val likesCount: Int = newsFeed.likes.size
            likeCount.text = "$likesCount likes"
            like.text = likesCount.toString()

            // With no comments the count is left blank rather than showing 0.
            if (newsFeed.comments.size > 0) {
                comment.text = newsFeed.comments.size.toString()
            } else {
                comment.text = ""
            }

            // Profile pictures are circle-cropped, fall back to the avatar drawable while loading
            // or on error, and are cached on disk both as downloaded and as transformed.
            val options = RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(R.drawable.farmer_avatar)
                .error(R.drawable.farmer_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)

            // The media card is shown by default and hidden below only when the post has neither
            // images nor a video.
            cardView.visibility = View.VISIBLE
            // A frame thread started for a post sets its bitmap only while the row still shows
            // that post.
            image.tag = newsFeed
            Glide.with(context).load("https://portal.example/uploads/profile-picture/" + newsFeed.user.profilePicture)
                .apply(options).into(profilePic)
            if (newsFeed.postImage.size > 0) {
                Glide
                    .with(context)
                    .load("https://portal.example/uploads/posts/" + newsFeed.postImage[0].fileName)
                    .into(image)
                // Only the first image is loaded, and the rest are counted in the label: a post
                // with 4 images shows the first and "+ 3 More Images".
                val morePictures = newsFeed.postImage.size - 1
                if (newsFeed.postImage.size > 1) {
                    imageLabel.visibility = View.VISIBLE
                    imageLabel.text = "+ $morePictures More Images"
                } else {
                    imageLabel.visibility = View.GONE
                }
            } else {
                imageLabel.visibility = View.GONE
                if (newsFeed.video == null) {
                    cardView.visibility = View.GONE
                } else {
                    // Extracting a frame from a remote video blocks, so it runs on a new thread.
                    // The bitmap is posted back to the main looper because views may only be
                    // touched there. A null frame clears the image. An image load still running
                    // for the post bound before is cancelled.
                    Glide.with(context).clear(image)
                    val mainHandler = Handler(Looper.getMainLooper())
                    Thread(Runnable { //Background work
                        val url = "https://portal.example/uploads/posts/videos/" + newsFeed.video
                        val bMap: Bitmap? =
                            ThumbnailGenerator.retriveVideoFrameFromVideo(url)
                        mainHandler.post(Runnable { //UI Thread work here
                            if (image.tag === newsFeed) image.setImageBitmap(bMap)
                        })
                    }).start()
                }
            }

            // The switch mirrors isActive, which changeNewsFeedStatus updates only after a
            // successful call, so a later rebind shows the confirmed state.
            approveSwitch.visibility = View.VISIBLE
            approveSwitch.isChecked = newsFeed.isActive

        }
    }

    /**
     * Reading this before the first onCreateViewHolder throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context: Context

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): SearchPersonViewHolder {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent is passed
        // only so the layout params are resolved.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.listview_row_approve_news_feed, parent, false)
        context = parent.context
        return SearchPersonViewHolder(view)
    }

    override fun getItemCount(): Int {
        return newsFeeds.size
    }

    /**
     * Listeners are set again on every bind and capture the position given here, then read
     * newsFeeds[position] when the view is tapped.
     */
    override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        holder.bind(newsFeeds.get(position), context)
        val like = holder.itemView.findViewById<TextView>(R.id.like)
        val comment = holder.itemView.findViewById<TextView>(R.id.comment)
        val likeCount = holder.itemView.findViewById<TextView>(R.id.likeCount)
        val share = holder.itemView.findViewById<TextView>(R.id.share)
        val play = holder.itemView.findViewById<ImageView>(R.id.play)
        val approveSwitch: Switch = holder.itemView.findViewById(R.id.approveSwitch)
        val approver: TextView = holder.itemView.findViewById(R.id.approver)
        val frame = holder.itemView.findViewById<FrameLayout>(R.id.frame)

        val reject = holder.itemView.findViewById<TextView>(R.id.reject)

        // The click has already toggled the switch, so isChecked is the new state. Switching off
        // first asks for a reason and sends status 0 only once one is set. Switching on sends
        // status 1 at once with a fixed comment, because in that branch isChecked is true.
        approveSwitch.setOnClickListener {
            if (!approveSwitch.isChecked) {
                ApproveCommentFragment.setOnReasonSetListener(OnReasonSet(newsFeeds[position], 0))
                val createCommentFragment = ApproveCommentFragment()

                createCommentFragment.show(fragmentManager, "")
            } else {
                changeNewsFeedStatus("no comment", newsFeeds[position], if (approveSwitch.isChecked) 1 else 0)
            }
        }

        // Rejection always asks for a reason first, and the listener is registered before show so
        // the dialog reports to this row's post.
        reject.setOnClickListener {
            ApproveCommentFragment.setOnReasonSetListener(OnRejectReasonSet(newsFeeds[position]))
            val createCommentFragment = ApproveCommentFragment()

            createCommentFragment.show(fragmentManager, "")
        }

        // The play overlay marks only posts that have a video.
        if (newsFeeds[position].video == null) {
            play.visibility = View.GONE
        } else {
            play.visibility = View.VISIBLE
        }
        like.setOnClickListener { }
        likeCount.setOnClickListener {
            onLikeCountClick.onClick(newsFeeds[position])
        }
        share.setOnClickListener { onShareClick.onClick(newsFeeds[position]) }
        // Tapping the media opens VideoPlayerActivity with the video's full URL under the
        // "videoUrl" extra for video posts, and passes every other post to onImageClick.
        frame.setOnClickListener {
            if (newsFeeds[position].video != null) {
                val intent = Intent(context, VideoPlayerActivity::class.java)
                intent.putExtra(
                    "videoUrl",
                    "https://portal.example/uploads/posts/videos/" + newsFeeds[position].video
                )
                context.startActivity(intent)
            } else {
                onImageClick.onClick(newsFeeds[position])
            }
        }

        approver.setOnClickListener {
            onApproverClick?.onClick(newsFeeds[position])
        }

    }

    interface OnLikeClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnApproverClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnImageClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnCommentClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnCallClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnLikeCountClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnShareClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnActionClick {
        fun onAction(newsFeed: NewsFeed, approvalStatus: Boolean)
    }

    /**
     * Connects the reason dialog to changeNewsFeedStatus, carrying the post and the status flag
     * chosen when the dialog was opened; it is an inner class so it can call the adapter's private
     * method.
     */
    inner class OnReasonSet(var newsFeed: NewsFeed, var statusFlag: Int) : ApproveCommentFragment.OnReasonSetListener {

        override fun onSet(reason: String) {
            changeNewsFeedStatus(reason, newsFeed, statusFlag)
        }
    }

    /**
     * Connects the reason dialog to rejectNewsFeed for the post whose reject button was tapped.
     */
    inner class OnRejectReasonSet(var newsFeed: NewsFeed) : ApproveCommentFragment.OnReasonSetListener {

        override fun onSet(reason: String) {
            rejectNewsFeed(reason, newsFeed)
        }
    }

    /**
     * Sends the post id, the status flag, the acting userId and the comment. On success nothing is
     * rebound, because the switch the user toggled already shows the new state; only the model is
     * updated to match.
     */
    private fun changeNewsFeedStatus(comment: String, newsFeed: NewsFeed, flag: Int) {
        val apiService = ApiClient.getClient(context).create(ApiService::class.java)

        val call = apiService.changeStatus(newsFeed.id, flag, userId!!, comment)

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                // Retrofit calls onResponse for any HTTP reply, so an error status takes the
                // failure path.
                if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                // Flag 1 sets isActive to true and any other value sets it to false.
                newsFeed.isActive = flag == 1
                Toast.makeText(context, "Approval status changed", Toast.LENGTH_SHORT).show()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(
                    context,
                    "Unable to change approval status",
                    Toast.LENGTH_SHORT
                ).show()
                // Rebinding sets the switch back to the post's unchanged state.
                this@ApproveNewsFeedAdapter.notifyDataSetChanged()
            }
        })
    }

    /**
     * Sends the post id, the acting userId and the reason. The post leaves the list only after a
     * successful reply, and a failure just shows a toast and leaves the list unchanged.
     */
    private fun rejectNewsFeed(comment: String, newsFeed: NewsFeed) {
        val apiService = ApiClient.getClient(context).create(ApiService::class.java)

        val call = apiService.rejectNewsFeed(newsFeed.id, userId!!, comment)

        call.enqueue(object : Callback<ResponseBody> {

            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                Toast.makeText(context, "NewsFeed has been rejected", Toast.LENGTH_SHORT).show()
                // remove drops the first element equal to the post, and notifyDataSetChanged
                // rebinds every row, so the positions captured by listeners match the shorter list
                // again.
                newsFeeds.remove(newsFeed)
                this@ApproveNewsFeedAdapter.notifyDataSetChanged()
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Toast.makeText(
                    context,
                    "Unable to reject News Feed",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }
}
