/*
 * Shows a paged list of farmers from the farmer report endpoint for a filter passed in as a JSON
 * argument. The user can search the list, open a farmer's detail screen and export the report as
 * PDF or Excel. onViewCreated binds the views, seeds the list from cached JSON and parses the
 * filter. onResume then resets to page 1 and requests the first page, and scrolling to the last
 * row or editing the search box requests more. All list changes go through the one farmers
 * ArrayList that the adapter also holds, and reportCall lets a late reply to a replaced request be
 * ignored.
 */
package sk.gov.renrilio.fragments.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.response.ExportReportResponse
import sk.gov.renrilio.fragments.DocumentDownloaderFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class FarmerReportFragment : Fragment() {

    lateinit var dropDownUtil: DropDownUtil
    lateinit var progressBar: ProgressBar
    lateinit var farmerList: RecyclerView
    /**
     * Shared with the adapter once configureAdapter runs, so after that it is only cleared and
     * appended to, never reassigned.
     */
    var farmers: ArrayList<Farmer> = ArrayList()
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var farmerListAdapter: FarmerReportViewHolder
    lateinit var download: RelativeLayout
    lateinit var search: EditText
    lateinit var menu: ImageView
    /**
     * The request body for both the list and export calls; search writes its text into it, and
     * downloadFarmerReport nulls nested lists in it.
     */
    lateinit var filter: Filter.FarmerFilter
    /**
     * Sent as the report type argument of fetchDownloadableFarmerReportPath; the popup sets
     * selectedReportType to one of these before each export.
     */
    var REPORT_TYPE_PDF: Int = 2
    var REPORT_TYPE_EXCEL: Int = 3
    var selectedReportType: Int = REPORT_TYPE_PDF
    var currentItems = 0
    var totalItems = 0
    /**
     * Set when a touch drag starts and cleared once a page request is triggered, so scrolling
     * caused only by layout changes never loads more.
     */
    var isScrolling: Boolean = false
    var scrollOutItems: Int = 0
    /**
     * Next page to request; reset to 1 on resume and on every search edit, and advanced only when
     * a page comes back non-empty.
     */
    var pageNo: Int = 1
    /** The report request in flight, if any; the reply to an older one, sent before it, is dropped. */
    var reportCall: Call<ArrayList<Farmer>>? = null

    var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isScrolling = true
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_farmer_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dropDownUtil = DropDownUtil(activity as Context)
        progressBar = view.findViewById(R.id.progressBar)
        farmerList = view.findViewById(R.id.list)
        download = view.findViewById(R.id.download)
        search = view.findViewById(R.id.search)
        menu = view.findViewById(R.id.menu)

        val farmersString = SharedPref.getString(requireContext(), "cachedFarmers")
        if(farmersString != null) {
            progressBar.visibility = View.GONE
            val type = object : TypeToken<ArrayList<Farmer>>() {}.type
            // Assigned before configureAdapter, so the adapter is built around the cached list.
            farmers = Gson().fromJson(farmersString, type)
        }

        menu.setOnClickListener { showDownloadOptions() }

        // Both network calls send this object, so the arguments need a filter entry holding
        // FarmerFilter JSON.
        filter = Gson().fromJson(arguments?.getString("filter"), Filter.FarmerFilter::class.java)

        // Must run before onResume and any search edit, since both notify farmerListAdapter.
        configureAdapter()

        download.setOnClickListener { showDownloadOptions() }

        setSearchListener()
    }

    fun setSearchListener() {
        search.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // Each edit restarts from page 1 and empties the list at once; the reply to
            // downloadFarmerReport(true) then fills it.
            override fun afterTextChanged(s: Editable?) {
                pageNo = 1
                filter.searchText = s.toString()
                farmers.clear()
                farmerListAdapter.notifyDataSetChanged()
                downloadFarmerReport(true)
                if (s.toString().equals("")) {

                }
            }
        })


    }

    /**
     * Runs after onViewCreated, including the first time, so it is what loads page 1 after
     * emptying the list, cached rows included. With a cache present the request uses search mode,
     * which clears the list again when the reply lands, so rows added in between are replaced
     * rather than kept.
     */
    override fun onResume() {
        super.onResume()
        pageNo = 1
        if (farmers.size > 0) {
            farmers.clear()
        }
        if(SharedPref.getString(requireContext(), "cachedFarmers") == null) {
            downloadFarmerReport(false)
        } else {
            downloadFarmerReport(true)
        }
        farmerListAdapter.notifyDataSetChanged()
    }

    /**
     * Asks the server to build the export for the current filter in selectedReportType's format,
     * and opens the downloader when the reply carries a path.
     */
    private  fun getFilePath() {
        val apiService: ApiService = ApiClient.getClient(requireContext()).create(
            ApiService::class.java
        )
        val call: Call<ExportReportResponse> = apiService.fetchDownloadableFarmerReportPath(filter, 1, selectedReportType)
        call.enqueue(object : Callback<ExportReportResponse> {
            override fun onResponse(call: Call<ExportReportResponse?>, response: Response<ExportReportResponse?>) {
                // A reply can arrive after the fragment is detached; download needs
                // childFragmentManager, so it is skipped then.
                if (!isAdded) return
                response?.body()?.path?.let {
                    download(it)

                }


            }

            override fun onFailure(call: Call<ExportReportResponse?>, t: Throwable?) {

            }
        })
    }

    private fun showDownloadOptions() {
        // The local PopupMenu shadows the field, which in its own initializer is still the
        // ImageView icon the menu is anchored to.
        val menu = PopupMenu(requireContext(), menu)
        menu.menu.add(Menu.FIRST, 0, Menu.FIRST, "PDF")
        menu.menu.add(Menu.FIRST, 1, Menu.FIRST, "Excel")
        menu.show()
        // Item id 0 is PDF and any other id is Excel; the listener is set after show(), but clicks
        // only come later, so it still applies.
        menu.setOnMenuItemClickListener {
            if (it.itemId == 0) {
                selectedReportType = REPORT_TYPE_PDF
                getFilePath()
            } else {
                selectedReportType = REPORT_TYPE_EXCEL
                getFilePath()
            }
            true
        }
    }

    private fun configureAdapter() {
        farmerListAdapter = FarmerReportViewHolder(farmers, OnFarmerClickImpl())
        linearLayoutManager = LinearLayoutManager(activity as Context)
        farmerList.layoutManager = linearLayoutManager
        farmerList.adapter = farmerListAdapter

        val scrollListener = object: RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(farmerList, newState)
                if(newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling= true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                currentItems = linearLayoutManager.childCount
                totalItems = linearLayoutManager.itemCount
                scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()

                // Fires when the last item is on screen. For example, 8 rows visible from position
                // 12 with 20 items gives 8 + 12 = 20. Resetting isScrolling limits each drag to
                // one request, and none is sent while one is in flight.
                if(isScrolling && reportCall == null && (currentItems + scrollOutItems) == totalItems) {
                    isScrolling = false
                    // In offline mode reaching the end sends nothing, though isScrolling is still
                    // cleared.
                    if(!Constants.OFFLINE_MODE) {
                        downloadFarmerReport(false)
                    }
                }
            }
        }

        farmerList.addOnScrollListener(scrollListener)
    }

    /**
     * Requests page pageNo for the filter. With isSearch false the page is appended; with true the
     * list is cleared when the reply lands, so the page replaces what is shown.
     */
    private fun downloadFarmerReport(isSearch: Boolean) {
        val apiService: ApiService = ApiClient.getClient(requireContext()).create(
            ApiService::class.java
        )

        // These change the shared filter itself, so later list and export requests also send these
        // nested lists as null.
        filter.district?.blocks = null
        filter.districts?.forEach { it.blocks }
        filter.gpus?.forEach { it.wards = null }
        filter.blocks?.forEach { it.gpus = null }
        progressBar.visibility = View.VISIBLE
        val call: Call<ArrayList<Farmer>> = apiService.fetchFarmerReport(filter, pageNo, 1)
        // Stored before enqueue so the callbacks can tell whether this is still the latest
        // request; while set, it also blocks the scroll trigger.
        reportCall = call
        call.enqueue(object : Callback<ArrayList<Farmer>> {
            override fun onResponse(call: Call<ArrayList<Farmer>?>, response: Response<ArrayList<Farmer>?>) {
                // Example: typing "a" then "ab" sends request A, then B, leaving reportCall as B;
                // when A's reply arrives, A != B, so it is dropped and the list, page and spinner
                // are left to B. The isAdded check keeps a detached fragment from touching its
                // views.
                if (!isAdded || call != reportCall) return
                reportCall = null
                progressBar.visibility = View.GONE

                if (response.body() != null && response.body()!!.isNotEmpty()) {
                    // A missing or empty body leaves pageNo unchanged, so the next trigger asks
                    // for the same page again.
                    pageNo += 1
                    val list = response.body()
                    // Overwrites the cache with this page alone rather than the accumulated list,
                    // so a later start is seeded with at most one page.
                    SharedPref.putString(requireContext(), "cachedFarmers", Gson().toJson(response.body()))
                    if (isSearch) {
                        farmers.clear()
                    }
                    list?.forEach {
                        farmers.add(it)
                    }
                    farmerListAdapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<ArrayList<Farmer>?>, t: Throwable?) {
                // Same staleness check as onResponse; a current failure only hides the spinner and
                // frees the scroll trigger.
                if (!isAdded || call != reportCall) return
                reportCall = null
                progressBar.visibility = View.GONE
            }
        })
    }

    /**
     * Hands the server file name and its path under downloads/ to the downloader dialog.
     */
    private fun download(fileName: String) {
        val download = DocumentDownloaderFragment()
        val bundle = Bundle()
        bundle.putString("filename", fileName)
        bundle.putString("fileUrl", "downloads/$fileName")
        download.arguments = bundle
        download.show(childFragmentManager, "")
    }

    /**
     * Reads the list it is given directly, so it reflects each in-place change the fragment makes
     * once notified.
     */
    class FarmerReportViewHolder(val farmers: ArrayList<Farmer>, var onCallClick: OnCallClick) :
        RecyclerView.Adapter<FarmerReportViewHolder.FarmerViewHolder>() {

        /**
         * Set from the parent in onCreateViewHolder, which runs before a holder is first bound, so
         * bind always receives it set.
         */
        lateinit var context: Context

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): FarmerViewHolder {
            val itemView: View =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.listview_row_farmer_report, parent, false)
            context = parent.context
            return FarmerViewHolder(
                itemView
            )
        }

        override fun getItemCount(): Int {
            return farmers.size
        }

        override fun onBindViewHolder(holder: FarmerViewHolder, position: Int) {
            holder.bind(farmers[position], context)

            holder.itemView.setOnClickListener {
            }

            // Looks up the farmer by the position bound here; notifyDataSetChanged rebinds every
            // row, so it follows the fragment's changes.
            holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
                onCallClick.onClick(farmers[position])
            }
        }

        // Provide a direct reference to each of the views within a data item
        // Used to cache the views within the item layout for fast access
        class FarmerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {



            private val name: TextView = itemView.findViewById(R.id.name)
            private val phoneNumber: TextView = itemView.findViewById(R.id.phoneNumber)
            private val face: ImageView = itemView.findViewById(R.id.face)
            private val block: TextView = itemView.findViewById(R.id.block)
            private val village: TextView = itemView.findViewById(R.id.village)


            fun bind(farmer: Farmer, context: Context) {
                // Block and village show the names of the linked block and ward, and stay empty
                // when those are null.
                name.text = "${farmer.firstName} ${farmer.lastName}"
                phoneNumber.text = farmer.phoneNumber
                block.text = farmer.block?.name
                village.text = farmer.ward?.name

                // Crops to a circle, shows the avatar drawable while loading and on error, and
                // keeps both the source and the resized image in the disk cache.
                val options: RequestOptions = RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.farmer_avatar)
                    .error(R.drawable.farmer_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)


                // With a linked user, the picture is loaded by its file name from the server's
                // profile-picture folder; otherwise a bundled drawable is shown.
                if (farmer.user != null) {
                    Glide.with(context)
                        .load("https://agrms.example/uploads/profile-picture/" + farmer.user?.profilePicture)
                        .apply(options)
                        .into(face)
                } else {
                    Glide.with(context)
                        .load(R.drawable.farmer)
                        .apply(options)
                        .into(face)
                }


            }


        }

        /**
         * Called with the row's farmer when that row's call button is pressed.
         */
        interface OnCallClick {
            fun onClick(farmer: Farmer)
        }

        interface OnFarmerClick {
            fun onClick(farmer: Farmer)
        }
    }

    /**
     * Inner so it can start the activity from this fragment; it passes the whole farmer as JSON in
     * the farmer extra of FarmDetailActivity.
     */
    inner class OnFarmerClickImpl : FarmerReportViewHolder.OnCallClick {
        override fun onClick(farmer: Farmer) {
            startActivity(Intent(activity as Context, FarmDetailActivity::class.java)
                .putExtra("farmer", Gson().toJson(farmer)))
        }
    }

}
