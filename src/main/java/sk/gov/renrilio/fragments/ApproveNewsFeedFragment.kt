/*
 * Shows a paged list of news feed posts for the user's assigned place, with actions to like,
 * share, list likes, view images and open the approver's profile. onViewCreated reads the stored
 * assigned place and user id, builds the adapter over the shared newsFeeds list, attaches the
 * scroll listener and requests the first page. fetchNewsFeed appends each returned page to that
 * list, advances pageNo and refreshes the adapter. The scroll listener asks for the next page only
 * after a touch drag reaches the end while no request is pending. The inner click classes are
 * handed to the adapter and turn row taps into network calls, dialogs or new activities.
 */
package sk.gov.renrilio.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.OnScrollListener

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.activities.PhotoGalleryActivity
import sk.gov.renrilio.adapter.ApproveNewsFeedAdapter
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.newsfeed.NewsFeed
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class ApproveNewsFeedFragment : Fragment() {

    lateinit var progressBar: ProgressBar

    lateinit var createPost: TextView
    lateinit var viewProfile: TextView
    lateinit var dropDownUtil: DropDownUtil
    lateinit var error: TextView
    lateinit var recyclerView: RecyclerView
    lateinit var newsFeedAdapter: ApproveNewsFeedAdapter

    /**
     * The adapter is built over this list, and fetchNewsFeed adds each page to it before calling
     * notifyDataSetChanged.
     */
    var newsFeeds = ArrayList<NewsFeed>()
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * This is the next page to request, starting at 1. It advances only after a non-empty page
     * arrives, so a failed or empty reply asks for the same page again.
     */
    var pageNo = 1
    /**
     * This is read from SharedPref under "uid" and passed to the adapter.
     */
    var uid: Int? = null

    /**
     * A touch drag sets this and onScrolled clears it, so a fling or a data refresh alone never
     * loads a page.
     */
    var isScrolling = false
    /**
     * Set while a page request is on its way, so that dragging asks for each page once.
     */
    var isLoading = false

    /**
     * onScrolled refreshes these three values from the layout manager on every scroll event.
     */
    var currentItems = 0
    var totalItems = 0
    var scrollOutItems = 0
    /**
     * This stays null when no "assignedPlace" JSON is stored, and it is sent unchanged with every
     * page request.
     */
    var assignedPlace: AssignedPlace2? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_news_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dropDownUtil = DropDownUtil(activity)
        recyclerView = view.findViewById(R.id.list)
        error = view.findViewById(R.id.error)
        createPost = view.findViewById(R.id.createPost)
        viewProfile = view.findViewById(R.id.viewProfile)
        progressBar = view.findViewById(R.id.progressBar)
        // The stored string is read once to test for null and again to parse it, so Gson only gets
        // a non-null JSON string.
        if (activity?.let { SharedPref.getString(it, "assignedPlace") } != null) {
            assignedPlace = Gson().fromJson(
                activity?.let { SharedPref.getString(it, "assignedPlace") },
                AssignedPlace2::class.java
            )
        }

        // This is null only when the fragment has no activity.
        uid = activity?.let { SharedPref.getInt(it, "uid") }
        var onLikeClick: OnLikeClick = OnLikeClick()
        var onShareClick: OnShareClick = OnShareClick()
        var onLikeCountClick: OnLikeCountClick = OnLikeCountClick()
        var onImageClick: ApproveNewsFeedAdapter.OnImageClick = OnPostImageClick()
        var onApprove: OnApproveClick = OnApproveClick()
        // Every row action comes back to this fragment through the callbacks passed here.
        newsFeedAdapter = ApproveNewsFeedAdapter(
            newsFeeds,
            parentFragmentManager,
            onLikeClick,
            onShareClick,
            onLikeCountClick,
            onImageClick,
            onApprove,
            uid
        )
        linearLayoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = newsFeedAdapter
        // The listener is a field initialised with the fragment, so it already exists at this
        // point.
        recyclerView.addOnScrollListener(scrollListener)
        createPost.visibility = View.GONE
        // The first call asks for page 1.
        fetchNewsFeed()
        super.onViewCreated(view, savedInstanceState)
    }


    private fun fetchNewsFeed() {
        progressBar.visibility = View.VISIBLE
        val client: ApiService = ApiClient.getNullableClient(requireActivity()).create(
            ApiService::class.java
        )
        val call: Call<ArrayList<NewsFeed>> = client.getNewsFeedPlaceWise(pageNo, assignedPlace)
        // This is set before enqueue, so the scroll listener cannot start a second request while
        // this one is pending.
        isLoading = true

        call.enqueue(object : Callback<ArrayList<NewsFeed>> {
            override fun onResponse(
                call: Call<ArrayList<NewsFeed>>,
                response: Response<ArrayList<NewsFeed>>
            ) {
                isLoading = false
                progressBar.visibility = View.GONE
                // A null or empty body ends loading for now without advancing pageNo. The error
                // text is shown only when nothing has loaded yet, so rows already on screen stay
                // visible.
                if (response.body().isNullOrEmpty()) {
                    if (newsFeeds.isEmpty()) {
                        error.visibility = View.VISIBLE
                        error.text = "Unable to load data"
                    }
                    return
                }
                error.visibility = View.GONE
                // For example, after page 1 returns items, the next request asks for page 2.
                pageNo++
                for (newsFeed in response.body()!!) {
                    newsFeeds.add(newsFeed)
                }
                newsFeedAdapter.notifyDataSetChanged()
            }

            // A failure leaves pageNo unchanged. The full error text appears only on an empty
            // list, and a toast is used otherwise.
            override fun onFailure(call: Call<ArrayList<NewsFeed>>, t: Throwable) {
                isLoading = false
                progressBar.visibility = View.GONE
                if (newsFeeds.isEmpty()) {
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                } else {
                    Toast.makeText(activity, "Unable to load more data", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }


    // Loads the next page once the user has scrolled to the end of the list.
    var scrollListener: OnScrollListener = object : OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isScrolling = true
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            currentItems = linearLayoutManager.childCount
            totalItems = linearLayoutManager.itemCount
            scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()
            // The last item is on screen when visible children plus the first visible position
            // reach the item count, e.g. 5 + 15 == 20. Clearing isScrolling first means one touch
            // drag starts at most one page request, and none while the last page is on its way.
            if (isScrolling && !isLoading && (currentItems + scrollOutItems == totalItems)) {

                isScrolling = false
                fetchNewsFeed()
            }
        }
    }

    /**
     * The user id is read again from SharedPref and sent as a string in the LikePost body, with
     * the post id as a separate argument.
     */
    private fun likePost(newsFeed: NewsFeed) {
        val uid = activity?.let { SharedPref.getInt(it, "uid") }
        val client: ApiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val call: Call<ResponseBody> = client.likePost(
            LikePost(uid.toString()),
            newsFeed.id
        )

        call.enqueue(object : Callback<ResponseBody> {
            // The like reply is ignored, and the adapter is not refreshed here.
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {}

            // On failure only the progress bar and the empty-list error text are touched.
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                progressBar.visibility = View.GONE
                if (newsFeeds.isEmpty()) {
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                }
            }
        })
    }

    inner class OnLikeClick : ApproveNewsFeedAdapter.OnLikeClick {
        override fun onClick(newsFeed: NewsFeed) {
            likePost(newsFeed)
        }
    }

    inner class OnLikeCountClick : ApproveNewsFeedAdapter.OnLikeCountClick {
        override fun onClick(newsFeed: NewsFeed) {
            // The post's likes go to LikesFragment as JSON under the "likes" key, and the fragment
            // is shown as a dialog on the child fragment manager.
            val likesFragment = LikesFragment()
            val bundle = Bundle()
            bundle.putString("likes", Gson().toJson(newsFeed.likes))
            likesFragment.arguments = bundle
            likesFragment.show(childFragmentManager, "")
        }
    }

    inner class OnPostImageClick : ApproveNewsFeedAdapter.OnImageClick {
        override fun onClick(newsFeed: NewsFeed) {
            // The post's images go to PhotoGalleryActivity as a JSON string in the "images" extra.
            val intent = Intent(activity, PhotoGalleryActivity::class.java)
            intent.putExtra("images", Gson().toJson(newsFeed.postImage))
            startActivity(intent)
        }
    }

    inner class OnApproveClick : ApproveNewsFeedAdapter.OnApproverClick {
        override fun onClick(newsFeed: NewsFeed) {
            val fragment = SingleEmployeeFragment()
            val bundle = Bundle()
            // employeeId is the user id of the clicked post's approver, which SingleEmployeeFragment
            // looks up by user; the key is left out when the post has no approver.
            newsFeed.approvedBy?.id?.let { bundle.putInt("employeeId", it) }
            fragment.arguments = bundle
            fragment.show(childFragmentManager, "")
        }
    }

    inner class OnShareClick : ApproveNewsFeedAdapter.OnShareClick {
        override fun onClick(newsFeed: NewsFeed) {
            // This shares a plain-text web link built by appending the post id, so the user can
            // pick any app that accepts ACTION_SEND.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                "https://newsfeed-portal.example/view/newsfeed/web/" + newsFeed.id
            )
            shareIntent.setType("text/plain")
            startActivity(shareIntent)
        }
    }

    /**
     * Gson serialises this as the request body for likePost, with uid as a string field.
     */
    private data class LikePost(val uid: String)

}
