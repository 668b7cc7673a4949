/*
 * Shows a paged list of news feed posts for the user's assigned place, with actions to like,
 * share, see who liked, open the images and view the approver. onCreate reads the saved place and
 * user id, hands the shared newsFeeds list to the adapter and asks for the first page. After that,
 * the scroll listener calls fetchNewsFeed each time the user drags to the end of the list. Each
 * reply that holds posts is appended and moves pageNo on, while isLoading keeps requests from
 * overlapping. The click handlers are inner classes passed to the adapter, and each one acts on
 * the post it is given.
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

import com.evsavex.mla.network.Route
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.ApproveNewsFeedAdapter
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.newsfeed.NewsFeed
import sk.gov.renrilio.fragments.LikesFragment
import sk.gov.renrilio.fragments.SingleEmployeeFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class ApproveNewsFeedActivity : AppCompatActivity() {
    lateinit var dropDownUtil: DropDownUtil
    lateinit var recyclerView: RecyclerView
    lateinit var error: TextView
    lateinit var newsFeedAdapter: ApproveNewsFeedAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var progressBar: ProgressBar
    var isScrolling: Boolean = false;
    /**
     * Set while a page request is on its way, so that dragging asks for each page once.
     */
    var isLoading = false
    /**
     * These three hold the layout manager's counts, refreshed on every onScrolled call for the
     * end-of-list test.
     */
    var currentItems: Int = 0;
    var scrollOutItems: Int = 0;
    var totalItems: Int = 0;
    /**
     * The adapter is built on this same list object, so new posts show up by appending here and
     * then notifying the adapter.
     */
    var newsFeeds: ArrayList<NewsFeed> = ArrayList();
    /**
     * Next page to request. It only goes up after a reply that holds posts, so a failed or empty
     * page is asked for again on the next drag.
     */
    var pageNo = 1
    lateinit var createPost: TextView
    lateinit var viewProfile: TextView
    /**
     * Stays null when nothing is saved under "assignedPlace", and is sent with the page request as
     * it is.
     */
    var assignedPlace: AssignedPlace2? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_feed)

        val context = this

        dropDownUtil = DropDownUtil(context)

        recyclerView = findViewById(R.id.list);
        error = findViewById(R.id.error);
        createPost = findViewById(R.id.createPost)
        viewProfile = findViewById(R.id.viewProfile)
        progressBar = findViewById(R.id.progressBar)

        // The place is saved as a JSON string and is only parsed when one is present.
        val assignedPlaceGsonString = SharedPref.getString(context, "assignedPlace")
        if (assignedPlaceGsonString != null)
            assignedPlace = Gson().fromJson(
                SharedPref.getString(context, "assignedPlace"),
                AssignedPlace2::class.java
            )

        // The user id goes to the adapter and, as a string, into each like request.
        val id = SharedPref.getInt(context, "uid")

        newsFeedAdapter =
            ApproveNewsFeedAdapter(
                newsFeeds,
                supportFragmentManager,
                OnLikeClick(),
                OnShareClick(),
                OnLikeCountClick(),
                OnPostImageClick(),
                OnApproveClick(),
                id
            )

        linearLayoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = newsFeedAdapter

        recyclerView.addOnScrollListener(scrollListener)
        // Posts cannot be created from this screen, so the create link is hidden.
        createPost.visibility = View.GONE

        fetchNewsFeed()
    }

    private fun fetchNewsFeed() {
        progressBar.visibility = View.VISIBLE

        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
        val call = apiService.getNewsFeedPlaceWise(pageNo,assignedPlace)
        // Both callbacks clear this flag, so a reply of either kind lets the next page be
        // requested.
        isLoading = true
        call.enqueue(object : Callback<ArrayList<NewsFeed>> {
            override fun onResponse(
                call: Call<ArrayList<NewsFeed>>,
                response: Response<ArrayList<NewsFeed>>
            ) {
                isLoading = false
                progressBar.visibility = View.GONE

                // A missing or empty body is handled like a failure. With no posts shown yet, the
                // error label appears. Otherwise only a toast is shown and the list keeps its
                // rows.
                if (response.body() == null || response.body()!!.isEmpty()) {
                    if (newsFeeds.isEmpty()) {
                        error.visibility = View.VISIBLE
                        error.text = "Unable to load data"
                    } else
                        Toast.makeText(
                            this@ApproveNewsFeedActivity,
                            "Unable to load more data",
                            Toast.LENGTH_SHORT
                        ).show()
                } else {
                    error.visibility = View.GONE
                    // For example, after page 1 arrives with posts, the next request asks for page
                    // 2.
                    pageNo++;
                    response.body()?.forEach {
                        newsFeeds.add(it)
                    }
                    // This redraws every row rather than only the new ones.
                    newsFeedAdapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<ArrayList<NewsFeed>>, t: Throwable) {
                isLoading = false
                progressBar.visibility = View.GONE
                if (newsFeeds.isEmpty()) {
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                } else
                    Toast.makeText(
                        this@ApproveNewsFeedActivity,
                        "Unable to load more data",
                        Toast.LENGTH_SHORT
                    ).show()

            }
        })
    }

    // Loads the next page once the user has dragged to the end of the list
    var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // Only a drag started by touch arms the listener, so a fling or a programmatic scroll
            // alone never loads a page.
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isScrolling = true;
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            currentItems = linearLayoutManager.childCount
            totalItems = linearLayoutManager.itemCount
            scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()

            // The end is reached when the visible count plus the first visible position equals the
            // item count. For example, 5 visible from position 15 of 20 items. No page is asked for
            // while the last one is on its way.
            if (isScrolling && !isLoading && currentItems + scrollOutItems == totalItems) {
                // Cleared so that the next page needs a new drag, even if onScrolled runs again
                // before the reply arrives.
                isScrolling = false;

                fetchNewsFeed()
            }
        }
    }

    /**
     * Sends the current user's like for the given post, with the user id in a LikePost body and
     * the post id as a separate argument.
     */
    private fun likePost(newsFeed: NewsFeed) {

        val context = this
        val id = SharedPref.getInt(context, "uid")

        val apiService = ApiClient.getClient(this).create(ApiService::class.java)
        val call = apiService.likePost(LikePost(uid = id.toString()), newsFeed.id)
        // A successful reply is ignored, so this method changes nothing on screen when the request
        // succeeds.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
            }

            // On failure it hides the progress bar, and shows the error label only when no posts
            // are listed.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                if (newsFeeds.isEmpty()) {
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                }
            }
        })
    }

    /**
     * Request body for a like, holding the user id as a string.
     */
    private data class LikePost(val uid: String)

    inner class OnLikeClick : ApproveNewsFeedAdapter.OnLikeClick {
        override fun onClick(newsFeed: NewsFeed) {
            likePost(newsFeed)
        }
    }

    inner class OnApproveClick : ApproveNewsFeedAdapter.OnApproverClick {
        override fun onClick(newsFeed: NewsFeed) {

            val approverFragment = SingleEmployeeFragment();
            val bundle = Bundle()
            // employeeId is the user id of the clicked post's approver, which SingleEmployeeFragment
            // looks up by user; the key is left out when the post has no approver.
            newsFeed.approvedBy?.id?.let { bundle.putInt("employeeId", it) }
            // The dialog fragment reads the approver id from its arguments.
            approverFragment.arguments = bundle
            // It is shown with an empty tag.
            approverFragment.show(supportFragmentManager, "")

        }
    }

    inner class OnShareClick : ApproveNewsFeedAdapter.OnShareClick {
        override fun onClick(newsFeed: NewsFeed) {

            // Shares a plain-text link made of the web path and the post id. For example, id 42
            // gives the path followed by "42".
            val shareIntent = Intent()
            shareIntent.action = Intent.ACTION_SEND
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "${Route.NEWS_FEED_WEB_PATH}${newsFeed.id}"
            )
            shareIntent.type = "text/plain"
            startActivity(shareIntent)
        }
    }

    inner class OnLikeCountClick : ApproveNewsFeedAdapter.OnLikeCountClick {
        override fun onClick(newsFeed: NewsFeed) {

            val likesFragment = LikesFragment()
            val bundle = Bundle()
            // The post's likes are passed as a JSON string under "likes" for the fragment to
            // parse.
            bundle.putString("likes", Gson().toJson(newsFeed.likes))
            likesFragment.arguments = bundle
            likesFragment.show(supportFragmentManager, "")
        }
    }

    inner class OnPostImageClick : ApproveNewsFeedAdapter.OnImageClick {
        override fun onClick(newsFeed: NewsFeed) {
            val intent = Intent(this@ApproveNewsFeedActivity, PhotoGalleryActivity::class.java)
            // The post's images are passed as a JSON string under "images" to the gallery
            // activity.
            intent.putExtra("images", Gson().toJson(newsFeed.postImage))
            startActivity(intent)
        }
    }


}
