/*
 * Shows a paged list of farmers that match a land filter passed in as JSON, lets the user narrow
 * it with a minimum and maximum quantity, and exports the report as PDF or Excel. onViewCreated
 * reads the filter, binds an adapter to the shared farmers list, and requests page 1. Each drag
 * gesture requests the next page, and the Go button clears the list and starts again from page 1.
 * pageCall holds the request whose reply will be used, which also allows only one page request at
 * a time. An export asks the server for a file path and then opens a DocumentDownloaderFragment
 * with it.
 */
package sk.gov.renrilio.fragments.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.response.ExportReportResponse
import sk.gov.renrilio.fragments.DocumentDownloaderFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class LandReportFragment : Fragment() {

    lateinit var progressBar: ProgressBar
    lateinit var dropDownUtil: DropDownUtil
    lateinit var download: RelativeLayout
    lateinit var farmerList: RecyclerView
    /**
     * Built once in configureAdapter over the farmers list. Every later change to that list must
     * be followed by a notify call on this adapter.
     */
    lateinit var landListAdapter: LandReportFragment.FarmerReportViewHolder
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var miniQty: EditText
    lateinit var maxQty: EditText
    lateinit var go: Button
    /**
     * Read once from the "filter" argument. The Go button overwrites minQty and maxQty, and both
     * page requests and exports send its current state.
     */
    lateinit var filter: Filter.LandFilter
    var farmers: ArrayList<Farmer> = ArrayList()
    var isScrolling = false
    var currentItems = 0
    var totalItems = 0
    var scrollOutItems = 0
    /**
     * The 1-based page requested next. Go resets it to 1, and each qualifying drag raises it by
     * one.
     */
    var pageNo = 1
    /** The page request in flight, if any; the reply to an older one (for a range since changed) is dropped. */
    var pageCall: Call<ArrayList<Farmer>>? = null
    /**
     * The codes 2 and 3 are sent as the report type to fetchDownloadableLandReportPath.
     */
    var REPORT_TYPE_PDF = 2
    var REPORT_TYPE_EXCEL = 3
    var selectedReportType = REPORT_TYPE_PDF

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_land_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dropDownUtil = DropDownUtil(activity)
        progressBar = view.findViewById(R.id.progressBar)
        farmerList = view.findViewById(R.id.list)
        download = view.findViewById(R.id.download)
        miniQty = view.findViewById(R.id.minimum)
        maxQty = view.findViewById(R.id.maximum)
        go = view.findViewById(R.id.go)
        val gson = Gson()
        filter = gson.fromJson(arguments?.getString("filter"), Filter.LandFilter::class.java)
        go.setOnClickListener {
            // The field texts go into the filter exactly as typed, with no parsing or range check.
            val minimum_qty = miniQty.text.toString()
            val maximum_qty = maxQty.text.toString()
            filter.minQty = minimum_qty
            filter.maxQty = maximum_qty
            // Clearing first, from page 1, makes a new range query replace the shown rows instead
            // of appending to them.
            if (farmers.size > 0) farmers.clear()
            landListAdapter.notifyDataSetChanged()
            // pageNo is reset before generateLandReport runs because that call reads it. Replacing
            // pageCall also makes an older reply that is still in flight fail the identity check
            // in onResponse.
            pageNo = 1
            generateLandReport(filter)
        }
        configureAdapter()
        // Installs the click listener that opens the PDF / Excel menu
        showDownloadOptions()
        generateLandReport(filter)
    }

    private fun showDownloadOptions() {
        download.setOnClickListener { view ->
            val popup = PopupMenu(requireContext(), view)
            // The menu item ids set the branch below: id 0 means PDF and any other id means Excel.
            popup.menu.add(Menu.FIRST, 0, Menu.FIRST, "PDF")
            popup.menu.add(Menu.FIRST, 1, Menu.FIRST, "Excel")
            popup.show()
            popup.setOnMenuItemClickListener {
                if (it.itemId == 0) {
                    selectedReportType = REPORT_TYPE_PDF
                    // selectedReportType must be set first, because getFilePath reads it when it
                    // builds the request.
                    getFilePath()
                } else {
                    selectedReportType = REPORT_TYPE_EXCEL
                    getFilePath()
                }
                true
            }
        }
    }

    /**
     * Asks the server to export the current filter in the chosen format. The returned path is then
     * passed to download. Nothing happens when there is no body or no path, and failures are
     * ignored without a message.
     */
    private fun getFilePath() {
        val apiService: ApiService =
            ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val call: Call<ExportReportResponse> =
            apiService.fetchDownloadableLandReportPath(filter,1, selectedReportType)
        call.enqueue(object : Callback<ExportReportResponse>{
            override fun onResponse(call: Call<ExportReportResponse>?, response: Response<ExportReportResponse>?) {
                // download uses childFragmentManager, which throws once the fragment is no longer
                // attached, so a late reply is dropped here.
                if (!isAdded) return
                response?.let {
                    it.body()?.let { response ->
                       response.path?.let {
                           download(it)
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ExportReportResponse>?, t: Throwable?) {
            }

        })
    }

    private fun configureAdapter() {
        // The adapter keeps this same ArrayList instance, so farmers added in generateLandReport
        // appear after notifyDataSetChanged. This must run before the first generateLandReport,
        // whose callback uses landListAdapter.
        landListAdapter = LandReportFragment.FarmerReportViewHolder(farmers,OnFarmerClickImpl())
        linearLayoutManager = LinearLayoutManager(activity)
        farmerList.layoutManager = linearLayoutManager
        farmerList.adapter = landListAdapter
        farmerList.addOnScrollListener(scrollListener)
    }

    /**
     * Shows the progress bar, requests page pageNo for the given filter, and records the call in
     * pageCall. A non-empty reply is added to the end of farmers. A null or empty reply leaves the
     * list unchanged, so paging past the last page adds nothing.
     */
    private fun generateLandReport(filter: Filter.LandFilter) {
        progressBar.visibility = View.VISIBLE
        val apiService: ApiService =
            ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val call: Call<ArrayList<Farmer>> = apiService.fetchLandReport(filter, pageNo, 1)
        pageCall = call
        call.enqueue(object : Callback<ArrayList<Farmer>> {
            override fun onResponse(
                call: Call<ArrayList<Farmer>>?,
                response: Response<ArrayList<Farmer>>?
            ) {
                // Example: the user presses Go while page 3 is still loading. The new page-1 call
                // replaces pageCall, so page 3's rows are dropped instead of mixing into the new
                // results. The stale reply also does not hide the progress bar for the newer
                // request.
                if (call != pageCall) return
                // Clearing pageCall lets the scroll listener request another page, because it only
                // does so while pageCall is null.
                pageCall = null
                progressBar.visibility = View.GONE
                if (response?.body() != null && response.body()!!.isNotEmpty()) {
                    response.body()
                        ?.forEach { farmer -> farmers.add(farmer) }
                    landListAdapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<ArrayList<Farmer>>?, t: Throwable?) {
                if (call != pageCall) return
                // A failure also clears pageCall, so the next drag can send a new request.
                pageCall = null
                progressBar.visibility = View.GONE
            }
        })
    }




    /**
     * Adapter over the farmers list it is given. It keeps the Context from the latest
     * onCreateViewHolder call for Glide, and it sends call-button taps to onCallClick.
     */
    class FarmerReportViewHolder(
        val farmers: ArrayList<Farmer>,
        var onCallClick: OnCallClick
    ) : RecyclerView.Adapter<FarmerReportViewHolder.FarmerViewHolder>() {

        /**
         * Set in onCreateViewHolder. RecyclerView creates a holder before it binds one, so
         * onBindViewHolder always finds this initialized.
         */
        lateinit var context: Context

        interface OnFarmerClick {
            fun onClick(farmer: Farmer)
        }

        interface OnCallClick {
            fun onClick(farmer: Farmer)
        }

        class FarmerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name: TextView = view.findViewById(R.id.name)
            private val phoneNumber: TextView = view.findViewById(R.id.phoneNumber)
            private val face: ImageView = view.findViewById(R.id.face)
            private val block: TextView = view.findViewById(R.id.block)
            private val village: TextView = view.findViewById(R.id.village)
            private val totalLand: TextView = view.findViewById(R.id.land)
            /**
             * Fills one row. The name is first and last name joined by a space, and a missing
             * block or ward leaves that text empty. The avatar drawable is shown while the image
             * loads and if it fails.
             */
            fun bind(farmer: Farmer, context: Context) {
                name.text = farmer.firstName + " " + farmer.lastName
                phoneNumber.text = farmer.phoneNumber
                block.text = farmer.block?.name
                village.text = farmer.ward?.name
                totalLand.text = getTotalLand(farmer.landDetails).toString()
                val options =
                    RequestOptions()
                        .centerCrop()
                        .circleCrop()
                        .placeholder(R.drawable.farmer_avatar)
                        .error(R.drawable.farmer_avatar)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)
                // With a user, the image is their profile picture loaded by file name from the
                // server. Without one, the bundled farmer drawable is used.
                if (farmer.user != null) {
                    Glide.with(context)
                        .load("https://agri-portal.example/uploads/profile-picture/" + farmer.user.profilePicture).apply(options)
                        .into(face)
                } else {
                    Glide.with(context)
                        .load(R.drawable.farmer).apply(options)
                        .into(face)
                }
            }


            // Sums the acreage of all land details, truncating the total to whole acres
            fun getTotalLand(landDetails: ArrayList<LandDetail>): Int {
                var totalLand = 0.0
                landDetails.forEach { landDetail ->
                    landDetail.totalLandInAcre?.let {
                        // Fractions add up before the total is truncated. For example, 1.6 and 2.7
                        // acres give 4. Details with a null acreage are skipped, and an empty list
                        // gives 0.
                        totalLand += it
                    }
                }
                return totalLand.toInt()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FarmerViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.listview_row_land_report, parent, false)
            context = parent.context
            return FarmerViewHolder(view)
        }

        override fun getItemCount(): Int {
            return farmers.size
        }

        /**
         * Listeners are set again on every bind because holders are reused for different rows. The
         * call button looks up farmers at the position captured when the row was bound.
         */
        override fun onBindViewHolder(holder: FarmerViewHolder, position: Int) {
            val farmer = farmers[position]
            holder.bind(farmer, context)
            holder.itemView.setOnClickListener {
            }
            holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
                onCallClick.onClick(farmers[position])
            }
        }
    }

    /**
     * An inner class, so it can use the fragment's activity and startActivity. It sends the farmer
     * to FarmDetailActivity as JSON under the "farmer" key.
     */
    inner class OnFarmerClickImpl : LandReportFragment.FarmerReportViewHolder.OnCallClick {
        override fun onClick(farmer: Farmer) {
            val intent = Intent(activity,FarmDetailActivity::class.java)
            intent.putExtra("farmer", Gson().toJson(farmer))
            startActivity(intent)
        }
    }

    /**
     * Opens the downloader dialog with the file name and a relative URL under downloads. For
     * example, "report.pdf" gives "downloads/report.pdf". The dialog is shown in
     * childFragmentManager with an empty tag.
     */
    private fun download(fileName: String) {
        val documentDownloaderFragment = DocumentDownloaderFragment()
        val bundle = Bundle()
        bundle.putString("filename", fileName)
        bundle.putString("fileUrl", "downloads/$fileName")
        documentDownloaderFragment.arguments = bundle
        documentDownloaderFragment.show(childFragmentManager, "")
    }

    /**
     * Created when the fragment is constructed, before onViewCreated runs, so configureAdapter can
     * register it. It is the only place that requests pages after the first.
     */
    var scrollListener: RecyclerView.OnScrollListener =
        object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // pageNo goes up by one at the start of every drag gesture, and that page is
                // requested, unless a page request is still in flight.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && pageCall == null) {
                    isScrolling = true
                    // Example: page 1 has loaded and the user starts a drag. pageNo becomes 2 and
                    // page 2 is requested. A second drag while that request is in flight leaves
                    // pageNo at 2.
                    pageNo++
                    generateLandReport(filter)
                }
            }

        }
}
