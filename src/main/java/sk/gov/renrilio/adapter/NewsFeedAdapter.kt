/*
 * Shows news feed posts in a RecyclerView, one NewsFeed per row. onCreateViewHolder inflates a row
 * and keeps its Context in a shared field. The holder's bind fills the text, like state, profile
 * picture, post image or video thumbnail and admin switch. onBindViewHolder then attaches click
 * listeners that pass the post to the callbacks given to the constructor. A like is first toggled
 * locally by setLikeColor, which edits the post's likes list in place before the like callback
 * runs.
 */
package sk.gov.renrilio.adapter

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.VideoPlayerActivity
import sk.gov.renrilio.entities.User
import sk.gov.renrilio.entities.newsfeed.Like
import sk.gov.renrilio.entities.newsfeed.NewsFeed
import sk.gov.renrilio.fragments.ProfileViewerFragment
import sk.gov.renrilio.util.DatetimeUtil
import sk.gov.renrilio.util.ThumbnailGenerator

/**
 * newsFeeds is read by position on every bind and click, so RecyclerView's notify methods must
 * report changes to the list to keep positions in step. uid is the id that setLikeColor matches
 * likes against.
 */
class NewsFeedAdapter(
    val newsFeeds: ArrayList<NewsFeed>,
    var uid: Int,
    var fragmentManager: FragmentManager,
    var onLikeClick: OnLikeClick,
    var onCommentClick: OnCommentClick,
    var onShareClick: OnShareClick,
    onlikeCountClick: OnLikeCountClick,
    var onImageClick: OnImageClick,


    ) : RecyclerView.Adapter<NewsFeedAdapter.SearchPersonViewHolder>() {
    /**
     * Assigned in onCreateViewHolder from the parent and read by bind, setLikeColor and the row
     * click listener. Because it is lateinit, any use before the first holder is created throws.
     */
    lateinit var context: Context

    /**
     * Copied from the constructor parameter onlikeCountClick, and called by the likeCount
     * listener.
     */
    var onLikeCountClick: OnLikeCountClick = onlikeCountClick


    /**
     * Each holder inflates listview_row_news_feed without attaching it to the parent, because
     * RecyclerView adds the view itself.
     */
    public override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.listview_row_news_feed, parent, false)
        context = parent.context
        return SearchPersonViewHolder(view)
    }

    public override fun getItemCount(): Int {
        return newsFeeds.size
    }

    /**
     * bind runs first to fill the row's contents. The listeners below are set again on each bind
     * and replace those of the post the row showed before. Each lambda reads the list at the
     * position passed to this call.
     */
    public override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
        holder.bind(newsFeeds.get(position), context)
        val like = holder.itemView.findViewById<TextView>(R.id.like)
        val comment = holder.itemView.findViewById<TextView>(R.id.comment)
        val likeCount = holder.itemView.findViewById<TextView>(R.id.likeCount)
        val share = holder.itemView.findViewById<TextView>(R.id.share)
        val play = holder.itemView.findViewById<ImageView>(R.id.play)
        val header = holder.itemView.findViewById<RelativeLayout>(R.id.header)
        val approveSwitch = holder.itemView.findViewById<Switch>(R.id.approveSwitch)

        // The play overlay appears only for posts that have a video.
        if (newsFeeds[position].video == null) {
            play.visibility = View.GONE
        } else {
            play.visibility = View.VISIBLE
        }

        // Example: a post with 4 likes, none of them by uid, goes to 5. Both the like text ("5")
        // and the like count ("5 Likes") are rewritten here without rebinding the row.
        like.setOnClickListener(View.OnClickListener {

            // setLikeColor toggles the user's like in the list first, so the count shown is the
            // list's size after the toggle.
            val newsFeed = newsFeeds.get(position)
            setLikeColor(newsFeed, like)
            // The callback is told after the list is already toggled, so it sees the likes with
            // uid's entry added or removed.
            onLikeClick.onClick(newsFeed)
            val size = newsFeed.likes.size
            like.text = "$size"
            likeCount.text = "$size Likes"
        })

        comment.setOnClickListener{
            onCommentClick.onClick(newsFeeds.get(position))
        }

        likeCount.setOnClickListener{
            onLikeCountClick.onClick(newsFeeds.get(position))
        }

        share.setOnClickListener {
            onShareClick.onClick(newsFeeds.get(position))
        }

        // The author is passed to ProfileViewerFragment as a JSON string under the "user" argument
        // key. The fragment is shown through the adapter's fragmentManager with an empty tag.
        header.setOnClickListener {
            val personBottomSheet = ProfileViewerFragment()
            val bundle = Bundle()
            val json = Gson().toJson(newsFeeds.get(position).user)
            bundle.putString("user", json)
            personBottomSheet.arguments = bundle
            personBottomSheet.show(fragmentManager, "")
        }

        // Video posts open VideoPlayerActivity with the full video address in the "videoUrl"
        // extra. Every other post, including one with no image, goes to the image callback.
        holder.itemView.setOnClickListener {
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

    }

    // Toggles the current user's like in the local list and styles the heart accordingly
    fun setLikeColor(newsFeed: NewsFeed, like: TextView) {
        // Each call flips the state. If uid has no like, a placeholder Like with blank user fields
        // is added and the heart turns red. Otherwise the heart turns grey and one matching entry
        // is removed.
        var flag = false
        // The scan visits every entry without stopping, so flag only records whether at least one
        // like belongs to uid.
        for (like in newsFeed.likes) {
            if (like.user.id == uid) {
                flag = true
            }
        }

        if (!flag) {
            val user = User(uid, "", "", "", arrayListOf())
            val lk = Like(user, "", "")
            newsFeed.likes.add(lk)
            // The red colour and heart_icon drawable match the liked style that bind uses.
            like.setTextColor(context.getColor(android.R.color.holo_red_dark))
            val drawable = context.getDrawable(R.drawable.heart_icon)
            like.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        } else {
            like.setTextColor(context.getColor(android.R.color.darker_gray))
            val drawable = context.getDrawable(R.drawable.ic_heart)
            like.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
            // When several entries share uid, lk ends as the last of them and only that one is
            // removed. Because flag is true here, lk is never null.
            var lk: Like? = null
            for (like in newsFeed.likes) {
                if (like.user.id == uid) {
                    lk = like
                }
            }
            newsFeed.likes.remove(lk)
        }
    }

    /**
     * Holds the row's child views, found once in init, and fills them from a NewsFeed in bind.
     */
    class SearchPersonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val userName: TextView
        private val chronology: TextView
        private val post: TextView
        private val like: TextView
        private val comment: TextView
        private val likeCount: TextView
        private val profilePic: ImageView
        private val cardView: CardView
        private val image: ImageView
        private val approveSwitch: Switch
        private val progressBar: ProgressBar
        private val imageLabel: TextView

        fun bind(newsFeed: NewsFeed, context: Context) {
            // This compares against Constants.UID, not the adapter's uid. The grey style is set
            // first, so a recycled row does not keep the red style of an earlier post.
            this.like.setTextColor(context.getColor(android.R.color.darker_gray))
            this.like.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_heart), null, null, null)
            for (like in newsFeed.likes) {
                if (like.user.id == Constants.UID) {
                    this.like.setTextColor(context.getColor(android.R.color.holo_red_dark))
                    val drawable = context.getDrawable(R.drawable.heart_icon)
                    this.like.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
                }
            }
            userName.text = newsFeed.user.firstName
            chronology.text = DatetimeUtil().covertTimeToText(newsFeed.publishedDate)
            post.text = newsFeed.post
            val size = newsFeed.likes.size
            likeCount.text = "$size likes"
            like.text = "$size"
            // A post with no comments shows an empty label rather than "0".
            if (newsFeed.comments.size > 0) {
                comment.text = "${newsFeed.comments.size.toString()}"
            } else {
                comment.text = ""
            }
            // These options apply only to the profile picture. It is cropped to a circle, shows
            // the avatar drawable while loading and on error, and is cached on disk at high
            // priority.
            val options: RequestOptions = RequestOptions()
                .centerCrop()
                .circleCrop()
                .placeholder(R.drawable.farmer_avatar)
                .error(R.drawable.farmer_avatar)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .priority(Priority.HIGH)
            // Reset on each bind because the no-media branch below hides the card, and a recycled
            // row would otherwise stay hidden.
            cardView.visibility = View.VISIBLE
            // A thumbnail thread started for a post sets its bitmap only while the row still
            // shows that post.
            image.tag = newsFeed
            // The picture's address is the constant profile-picture path plus the author's
            // profilePicture file name.
            Glide.with(context).load("https://portal.example/uploads/profile-picture/" + newsFeed.user.profilePicture)
                .apply(options)
                .into(profilePic)
            // Only the first image is loaded, and the label counts the rest. Example: 3 images
            // give morePictures 2 and the label "+ 2 More Images", while a single image hides the
            // label.
            if (newsFeed.postImage.size > 0) {
                Glide.with(context).load("https://portal.example/uploads/posts/" + newsFeed.postImage[0].fileName)
                    .into(image)
                val morePictures = newsFeed.postImage.size - 1

                if (newsFeed.postImage.size > 1) {
                    imageLabel.visibility = View.VISIBLE
                    imageLabel.text = "+ $morePictures More Images"
                } else {
                    imageLabel.visibility = View.GONE

                }

            } else {
                imageLabel.visibility = View.GONE
                // A post with neither images nor a video hides the whole card.
                if (newsFeed.video == null) {
                    cardView.visibility = View.GONE
                } else {
                    // The handler is bound to the main looper, so the bitmap from the background
                    // thread is applied on the UI thread. An image load still running for the
                    // post bound before is cancelled.
                    Glide.with(context).clear(image)
                    val myHandler = Handler(Looper.getMainLooper())

                    // Extract the video thumbnail off the main thread
                    Thread(Runnable {
                        val videoUrl =
                            "https://portal.example/uploads/posts/videos/" + newsFeed.video
                        // This call runs on the background thread. A new thread starts on every
                        // bind of a video post that has no images.
                        val bitmap = ThumbnailGenerator.retriveVideoFrameFromVideo(videoUrl)
                        myHandler.post {
                            if (image.tag === newsFeed) image.setImageBitmap(bitmap)
                        }
                    }).start()

                }

            }


            // The approval switch is shown only when the selected role equals "ROLE_SUPER_ADMIN",
            // and is then checked from the post's isActive flag.
            if (Constants.SELECTED_ROLE == "ROLE_SUPER_ADMIN") {
                approveSwitch.visibility = View.VISIBLE
                approveSwitch.setChecked(newsFeed.isActive)
            } else {
                approveSwitch.visibility = View.GONE

            }

        }

        /**
         * Runs once per holder and assigns the vals declared above. bind depends on these lookups
         * finding each id in the inflated row.
         */
        init {
            userName = itemView.findViewById(R.id.userName)
            chronology = itemView.findViewById(R.id.chronology)
            post = itemView.findViewById(R.id.post)
            like = itemView.findViewById(R.id.like)
            comment = itemView.findViewById(R.id.comment)
            likeCount = itemView.findViewById(R.id.likeCount)
            profilePic = itemView.findViewById(R.id.profilePic)
            cardView = itemView.findViewById(R.id.cardView)
            image = itemView.findViewById(R.id.image)
            approveSwitch = itemView.findViewById(R.id.approveSwitch)
            progressBar = itemView.findViewById(R.id.progressBar)
            imageLabel = itemView.findViewById(R.id.imageLabel)
        }
    }

    /**
     * Each callback receives the NewsFeed at the row's position when the matching view is tapped.
     */
    interface OnLikeClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnCommentClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnLikeCountClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnShareClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnCallClick {
        fun onClick(newsFeed: NewsFeed)
    }

    interface OnImageClick {
        fun onClick(newsFeed: NewsFeed)
    }

    /**
     * Unlike the other callbacks, this one also carries an approval status flag.
     */
    interface OnActionClick {
        fun onAction(newsFeed: NewsFeed, approvalStatus: Boolean)
    }
}
