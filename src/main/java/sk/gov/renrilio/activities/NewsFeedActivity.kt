/*
 * Shows a paged public news feed in a list and lets the user like posts, open comments and likes,
 * share a post and open its images. onCreate hands the adapter the shared newsFeeds list and one
 * handler per action, attaches the scroll listener and requests the first page. Each non-empty
 * page is appended to newsFeeds and advances pageNo. The scroll listener asks for the next page at
 * the end of the list, and isLoading keeps requests from overlapping. The refresh handlers reset
 * pageNo to 1 and empty the list before fetching again.
 */
package sk.gov.renrilio.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.NewsFeedAdapter
import sk.gov.renrilio.entities.newsfeed.NewsFeed
import sk.gov.renrilio.fragments.CommentsFragment
import sk.gov.renrilio.fragments.CreateNewsFeedFragment
import sk.gov.renrilio.fragments.LikesFragment
import sk.gov.renrilio.fragments.OnRequiredRefresh
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class NewsFeedActivity : AppCompatActivity() {
    lateinit var newsFeedAdapter: NewsFeedAdapter
    lateinit var recyclerView: RecyclerView
    lateinit var progressBar: ProgressBar
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var dropDownUtil: DropDownUtil
    lateinit var error:TextView
    /**
     * The adapter holds this same list, so every add or clear here must be followed by
     * notifyDataSetChanged for the screen to match.
     */
    var newsFeeds = arrayListOf<NewsFeed>()

    /**
     * Number of the next page to request; it advances only after a non-empty page arrives.
     */
    var pageNo = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_feed2)

        dropDownUtil = DropDownUtil(this)

        recyclerView = findViewById(R.id.list)
        error = findViewById(R.id.error)
        progressBar = findViewById(R.id.progressBar)
        // The adapter gets the "uid" stored in SharedPref and the fragment manager along with the
        // five click handlers.
        newsFeedAdapter = NewsFeedAdapter(
            newsFeeds,
            SharedPref.getInt(this, "uid"),
            supportFragmentManager,
            OnLikeClick(),
            OnCommentClick(),
            OnShareClick(),
            OnLikeCountClick(),
            OnPostImageClick()
        )
        linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = newsFeedAdapter
        // The listener is attached before the first fetch, and isLoading set by that fetch keeps
        // it from starting a second one.
        recyclerView.addOnScrollListener(scrollListener)

        fetchNewsFeed()
    }

    private fun fetchNewsFeed() {
        val apiRequestInterface = ApiClient.getClient(this)!!.create(ApiService::class.java)
        val apiRequest = apiRequestInterface.newsFeedPublic(pageNo)
        // Both callbacks clear this flag, so a failed or empty page still lets a later scroll try
        // again.
        isLoading = true
        apiRequest.enqueue(object : Callback<ArrayList<NewsFeed>> {
            override fun onFailure(call: Call<ArrayList<NewsFeed>>, t: Throwable) {
                isLoading = false
                progressBar.visibility = View.GONE
                // The error text only shows when nothing is on screen; with items already loaded,
                // a failure leaves them as they are.
                if (newsFeeds.isEmpty()) {
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                }

            }

            override fun onResponse(
                call: Call<ArrayList<NewsFeed>>, response:
                Response<ArrayList<NewsFeed>>
            ) {
                isLoading = false
                progressBar.visibility = View.GONE
                // A null or empty body ends loading without advancing pageNo, so the next scroll
                // to the end asks for the same page again.
                if (response.body() == null || response.body()!!.isEmpty()) {

                    if (newsFeeds.isEmpty()) {
                        error.visibility = View.VISIBLE
                        error.text = "Unable to load data"
                    }


                    return
                }

                error.visibility = View.GONE

                // For example, if page 1 returns 10 posts, pageNo becomes 2 and newsFeeds holds 10
                // items.
                pageNo++
                response.body()?.forEach {
                    newsFeeds.add(it)
                }
                newsFeedAdapter.notifyDataSetChanged()
            }
        })
    }

    var isScrolling = false
    /**
     * Set while a page request is on its way, so that scrolling asks for each page once.
     */
    var isLoading = false
    var currentItems = 0
    var totalItems = 0
    var scrollOutItems = 0

    // Loads the next page once the user has scrolled to the end of the list.
    var scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // AbsListView's touch-scroll constant has the same value as RecyclerView's
                // dragging state, so only a user drag arms paging and layout passes alone never
                // do.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                currentItems = linearLayoutManager.childCount
                totalItems = linearLayoutManager.itemCount
                scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()
                // The last item is on screen when first visible position plus visible child count
                // equals the item count. For example, 15 + 5 == 20 loads the next page, unless
                // the last one is still on its way.
                if (isScrolling && !isLoading && currentItems + scrollOutItems == totalItems) {
                    // Cleared so that each further page needs a new drag.
                    isScrolling = false
                    fetchNewsFeed()
                }
            }
        }


    /**
     * Builds a plain-text ACTION_SEND intent whose text ends with the post id and starts it
     * directly.
     */
    inner class OnShareClick : NewsFeedAdapter.OnShareClick {
        override fun onClick(newsFeed: NewsFeed) {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://newsportal.example/view/newsfeed/web/${newsFeed.id}"
            )
            sendIntent.type = "text/plain"
            startActivity(sendIntent)
        }


    }

    inner class OnLikeClick : NewsFeedAdapter.OnLikeClick {
        override fun onClick(newsFeed: NewsFeed) {
            // The request is sent without changing the list, so the screen does not show the like
            // until the feed is reloaded.
            likePost(newsFeed)
        }
    }


    /**
     * Handed to CommentsFragment so that it can trigger a full reload from page 1.
     */
    inner class OnRefresh : OnRequiredRefresh {
        override fun onRefresh() {
            pageNo = 1
            // The list is cleared and the adapter notified before the fetch, so old posts are not
            // shown next to the new first page.
            newsFeeds.clear()
            newsFeedAdapter.notifyDataSetChanged()
            fetchNewsFeed()
        }
    }

    inner class OnLikeCountClick : NewsFeedAdapter.OnLikeCountClick {
        override fun onClick(newsFeed: NewsFeed) {
            val likesFragment = LikesFragment()
            val bundle = Bundle()
            // The post's likes travel to the fragment as one Gson JSON string under "likes".
            bundle.putString("likes", Gson().toJson(newsFeed.likes))
            likesFragment.arguments = bundle
            likesFragment.show(supportFragmentManager, "")
        }
    }

    inner class OnCommentClick : NewsFeedAdapter.OnCommentClick {
        override fun onClick(newsFeed: NewsFeed) {
            // The listener is set through the fragment class rather than the new instance, before
            // the fragment is shown.
            CommentsFragment.setOnRefreshListener(OnRefresh())
            val commentsFragment = CommentsFragment()
            val bundle = Bundle()
            bundle.putString("comments", Gson().toJson(newsFeed.comments))
            // The post id goes along with the comments.
            bundle.putInt("newsFeedId", newsFeed.id)
            commentsFragment.arguments = bundle
            commentsFragment.show(supportFragmentManager, "")
        }
    }


    /**
     * Does the same reset and reload as OnRefresh.
     */
    inner class OnNewsFeedCreated : CreateNewsFeedFragment.OnNewsFeedCreated {
        override fun onCreated() {
            pageNo = 1
            newsFeeds.clear()
            newsFeedAdapter.notifyDataSetChanged()
            fetchNewsFeed()
        }

    }

    private fun likePost(newsFeed: NewsFeed) {
        // The stored uid is sent as a string inside a LikePost body, with the post id passed as a
        // separate argument.
        val uid: Int = SharedPref.getInt(this, "uid")
        val apiRequestInterface = ApiClient.getClient(this)!!.create(ApiService::class.java)
        val apiRequest = apiRequestInterface.likePost(LikePost(uid.toString()), newsFeed.id)
        apiRequest.enqueue(object : Callback<ResponseBody?> {
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // On failure, the error text shows if the list is empty, otherwise a short toast.
                progressBar.visibility = View.GONE
                if (newsFeeds.isEmpty()) {
                    error.visibility = View.VISIBLE
                   error.text = "Unable to load data"
                } else {
                    Toast.makeText(
                        this@NewsFeedActivity,
                        "Unable to load more data",
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }

            override fun onResponse(
                call: Call<ResponseBody?>, response: Response<ResponseBody?>
            ) {

            }
        })
    }

    inner class OnPostImageClick : NewsFeedAdapter.OnImageClick {
        override fun onClick(newsFeed: NewsFeed) {
            // Opens PhotoGalleryActivity with the post's images serialized by Gson under the
            // "images" extra.
            startActivity(
                Intent(this@NewsFeedActivity, PhotoGalleryActivity::class.java).putExtra(
                    "images",
                    Gson().toJson(newsFeed.postImage)
                )
            )
        }
    }

    /**
     * Request body for likePost, carrying only the user id as a string.
     */
    private data class LikePost(val uid: String)
}
