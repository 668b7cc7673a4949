/*
 * Shows a paged public news feed, loading one page at a time from the API and appending it to a
 * list that the adapter displays. onViewCreated sets up the views, adapter and scroll listeners,
 * then asks for page 1. Scrolling to the bottom of the NestedScrollView asks for the next page
 * while isLoading is false. Each non-empty response advances pageNo, so the next call asks for the
 * following page. Row taps come back through the inner listener classes, and a new post or a
 * refresh from the comments dialog resets to page 1.
 */
package sk.gov.renrilio.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.activities.PhotoGalleryActivity
import sk.gov.renrilio.adapter.NewsFeedAdapter
import sk.gov.renrilio.entities.newsfeed.NewsFeed
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class NewsFeedFragment : Fragment() {
	/**
	 * The adapter holds this same list object, so it is changed in place with add and clear,
	 * followed by notifyDataSetChanged, rather than replaced.
	 */
	var newsFeeds: ArrayList<NewsFeed> = ArrayList()
	/**
	 * Next page to request. It advances only after a non-empty page arrives, so a failed or empty
	 * response leaves the same page for the next fetch.
	 */
	var pageNo = 1

	lateinit var recyclerView: RecyclerView
	lateinit var nestedScrollView: NestedScrollView
	lateinit var progressBar: ProgressBar
	lateinit var newsFeedAdapter: NewsFeedAdapter
	lateinit var error: TextView
	lateinit var dropDownUtil: DropDownUtil
	var scrollOutItems = 0
	var isScrolling = false
	/**
	 * Set while a page request is on its way, so that scrolling asks for each page once.
	 */
	var isLoading = false
	var currentItems = 0
	var totalItems = 0
	lateinit var linearLayoutManager: LinearLayoutManager

	var scrollListener = object : RecyclerView.OnScrollListener() {
		override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
			super.onScrollStateChanged(recyclerView, newState)
			// Only a user drag sets the flag; a fling or settle on its own does not.
			if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
				isScrolling = true
			}
		}

		override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
			currentItems = linearLayoutManager.childCount
			totalItems = linearLayoutManager.itemCount
			scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()

			// With 5 visible children starting at position 15 of 20 items, 5 + 15 == 20, so the
			// last item is on screen. The flag is cleared first so that one drag gives one
			// request.
			if (isScrolling && currentItems + scrollOutItems == totalItems) {
				isScrolling = false
				fetchNewsFeed()
				//fetching of data
			}
		}
	}

	override fun onCreateView(
			inflater: LayoutInflater, container: ViewGroup?,
			savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(
				R.layout.activity_newsfeed_3,
				container,
				false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		dropDownUtil = DropDownUtil(activity)
		nestedScrollView = view.findViewById(R.id.nestedScrollView)
		recyclerView = view.findViewById(R.id.list)
		error = view.findViewById(R.id.error)
		progressBar = view.findViewById(R.id.progressBar)
		// The adapter gets the live newsFeeds list, the user id stored under "uid", and one
		// listener object for each row action.
		newsFeedAdapter = NewsFeedAdapter(
				newsFeeds,
				SharedPref.getInt(requireContext(), "uid"),
				parentFragmentManager,
				OnLikeClick(),
				OnCommentClick(),
				OnShareClick(),
				OnLikeCountClick(),
				OnPostImageClick()
		)
		linearLayoutManager = LinearLayoutManager(activity)
		recyclerView.layoutManager = linearLayoutManager
		recyclerView.adapter = newsFeedAdapter

		nestedScrollView.setOnScrollChangeListener(
				object : NestedScrollView.OnScrollChangeListener {
					override fun onScrollChange(
							v: NestedScrollView,
							scrollX: Int,
							scrollY: Int,
							oldScrollX: Int,
							oldScrollY: Int
					) {
						if (v.getChildAt(v.childCount - 1) != null) {
							// The view is at the bottom once scrollY reaches content height minus
							// viewport height, e.g. 3000 - 1200 = 1800. Only downward movement
							// triggers a fetch, and none while a page is on its way.
							if (scrollY >= v.getChildAt(v.childCount - 1).measuredHeight - v.measuredHeight &&
									scrollY > oldScrollY && !isLoading) {
								// in this if condition we are validating if the scroll view is at bottom or not.
								fetchNewsFeed()
							}
						}
					}
				})
		// Loads page 1 at once; later pages come only from the scroll listeners.
		fetchNewsFeed()

		super.onViewCreated(view, savedInstanceState)
	}

	private fun fetchNewsFeed() {
		// A service is built on each call; requireActivity throws if the fragment is no longer
		// attached.
		val apiService: ApiService =
				ApiClient.getClient(requireActivity()).create(ApiService::class.java)
		val call: Call<ArrayList<NewsFeed>> = apiService.newsFeedPublic(pageNo)
		// Set before enqueue so a bottom scroll cannot start a second request for the same page
		// before this one answers.
		isLoading = true
		call.enqueue(object : Callback<ArrayList<NewsFeed>> {
			override fun onResponse(
					call: Call<ArrayList<NewsFeed>>,
					response: Response<ArrayList<NewsFeed>>
			) {
				isLoading = false
				val createNewsFeedFragment = CreateNewsFeedFragment()
				val bundle = Bundle()
				bundle.putString("avatar",
								 "https://cdn.iconscout.com/icon/free/png-256/avatar-370-456322.png")
				// Only page 1, on first load or after a reset, puts a CreateNewsFeedFragment into
				// the frame with an avatar URL and registers OnNewsFeedCreated. The transaction
				// runs only while the fragment is attached, because the callback can arrive after
				// it has left.
				if (pageNo == 1) {
					createNewsFeedFragment.arguments = bundle
					CreateNewsFeedFragment.setOnNewsFeedCreatedListener(OnNewsFeedCreated())
					if (activity != null && isAdded) {
						childFragmentManager.beginTransaction()
								.replace(R.id.frame, createNewsFeedFragment)
								.commit()
					}
				}
				progressBar.visibility = View.GONE
				// A missing or empty body leaves any items already shown unchanged. The error text
				// appears only when nothing has loaded yet.
				if (response.body() != null && !response.body()!!.isEmpty()) {
					error.visibility = View.GONE
					pageNo++
					val newsFeedsResponse: ArrayList<NewsFeed>? = response.body()
					newsFeedsResponse?.forEach { newsFeeds.add(it) }
					newsFeedAdapter.notifyDataSetChanged()
				} else if (newsFeeds.isEmpty()) {
					error.visibility = View.VISIBLE
					error.text = "Unable to load data"
				}
			}

			// A failure keeps the loaded items and shows the error only if the list is empty.
			override fun onFailure(call: Call<ArrayList<NewsFeed>>, t: Throwable) {
				isLoading = false
				progressBar.visibility = View.GONE
				if (newsFeeds.isEmpty()) {
					error.visibility = View.VISIBLE
					error.text = "Unable to load data"
				}
			}
		})
	}

	private fun toogleLike(newsFeed: NewsFeed) {

		val uid = activity?.let { SharedPref.getInt(it, "uid") }
		val apiService: ApiService =
				ApiClient.getClient(requireActivity()).create(ApiService::class.java)
		// Sends the user id, wrapped in LikePost, for the post's id. A successful response is
		// ignored, and the list is not reloaded.
		val call: Call<ResponseBody> =
				apiService.likePost(LikePost(uid.toString()), newsFeed.id)
		call.enqueue(object : Callback<ResponseBody> {
			override fun onResponse(
					call: Call<ResponseBody>,
					response: Response<ResponseBody>
			) {
				// nothing to do here
			}

			// With an empty list the error text is shown; otherwise a toast is shown and the list
			// stays as it is.
			override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
				progressBar.visibility = View.GONE
				if (newsFeeds.isEmpty()) {
					error.visibility = View.VISIBLE
					error.text = "Unable to load data"
				} else {
					Toast.makeText(activity, "Unable to load more data", Toast.LENGTH_SHORT)
							.show()
				}
			}
		})
	}

	/**
	 * Request body for likePost, holding only the user id as text.
	 */
	private data class LikePost(
			val uid: String
	)

	/**
	 * Given to CommentsFragment, so a change made there reloads the feed. It empties the list,
	 * shows it empty, and then fetches page 1, which runs the same path as the first load.
	 */
	inner class OnRefresh : OnRequiredRefresh {
		override fun onRefresh() {
			pageNo = 1
			newsFeeds.clear()
			newsFeedAdapter.notifyDataSetChanged()
			fetchNewsFeed()
		}
	}

	/**
	 * Performs the same reset as OnRefresh, triggered when CreateNewsFeedFragment reports a new
	 * post.
	 */
	inner class OnNewsFeedCreated : CreateNewsFeedFragment.OnNewsFeedCreated {
		override fun onCreated() {
			pageNo = 1
			newsFeeds.clear()
			newsFeedAdapter.notifyDataSetChanged()
			fetchNewsFeed()
		}
	}

	inner class OnLikeClick : NewsFeedAdapter.OnLikeClick {
		override fun onClick(newsFeed: NewsFeed) {
			toogleLike(newsFeed)
		}
	}

	inner class OnCommentClick : NewsFeedAdapter.OnCommentClick {
		override fun onClick(newsFeed: NewsFeed) {
			// The refresh listener is registered on CommentsFragment before the dialog is shown.
			// The post's comments go to the dialog as JSON, along with its id.
			CommentsFragment.setOnRefreshListener(OnRefresh())
			val commentsFragment = CommentsFragment()
			val bundle = Bundle()
			bundle.putString("comments", Gson().toJson(newsFeed.comments))
			bundle.putInt("newsFeedId", newsFeed.id)
			commentsFragment.arguments = bundle
			commentsFragment.show(childFragmentManager, "")
		}
	}

	inner class OnShareClick : NewsFeedAdapter.OnShareClick {
		override fun onClick(newsFeed: NewsFeed) {
			val sendIntent = Intent()
			sendIntent.action = Intent.ACTION_SEND
			// Shares a plain-text web link that ends in the post id.
			sendIntent.putExtra(Intent.EXTRA_TEXT,
								"https://agrms.sikkim.gov.in/view/newsfeed/web/${newsFeed.id}")
			sendIntent.type = "text/plain"
			startActivity(sendIntent)
		}
	}

	inner class OnLikeCountClick : NewsFeedAdapter.OnLikeCountClick {
		override fun onClick(newsFeed: NewsFeed) {
			val likesFragment = LikesFragment()
			val bundle = Bundle()
			// The likes dialog gets the post's likes serialised to JSON.
			bundle.putString("likes", Gson().toJson(newsFeed.likes))
			likesFragment.arguments = bundle
			likesFragment.show(childFragmentManager, "")
		}

	}

	inner class OnPostImageClick : NewsFeedAdapter.OnImageClick {
		override fun onClick(newsFeed: NewsFeed) {
			val intent = Intent(activity, PhotoGalleryActivity::class.java)
			// The gallery activity gets the post's images as a JSON string under "images".
			intent.putExtra("images", Gson().toJson(newsFeed.postImage))
			startActivity(intent)
		}

	}
}
