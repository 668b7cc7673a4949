/*
 * Shows a paged, scroll-loaded list of farmers from the PIS report endpoint, filtered by a
 * PliFilter read as JSON from the fragment arguments and narrowed by an amount range typed into
 * two fields. onViewCreated binds the views, wires the adapter to the shared farmers list and asks
 * for page 1. The scroll listener and the go button both lead into downloadPisReport, which
 * appends each non-empty page to that list and advances pageNo. pageCall is the shared guard: a
 * reply for any call other than the latest is ignored, and no new page is requested while it is
 * set. The download button offers PDF or Excel, fetches an export file path for the same filter
 * and hands it to DocumentDownloaderFragment.
 */
package sk.gov.renrilio.fragments.report

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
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
import sk.gov.renrilio.entities.PLI
import sk.gov.renrilio.entities.response.ExportReportResponse
import sk.gov.renrilio.fragments.DocumentDownloaderFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class PISReportFragment : Fragment() {

    /**
     * getPli reads these bounds; inside the companion the names refer to these Ints, not to the
     * fragment's EditText fields of the same name.
     */
    companion object {
        var startAmount = -1
        var endAmount = 20000000

        /**
         * Returns the first entry whose amount converts to a Double strictly between startAmount
         * and endAmount. For example, 0 qualifies because 0 > -1, while 20000000 does not. Entries
         * with a null amount are skipped, and a null or empty list, or no match, yields null.
         */
        private fun getPli(plis: ArrayList<PLI>?): PLI? {

            plis?.forEach {
                val amount = it.amount?.toDouble()
                if (amount != null) {
                    if ((amount > startAmount) && amount < endAmount) {
                        return it
                    }
                }
            }
            return null
        }
    }

    /**
     * Parsed once from the "filter" argument; the go button overwrites its amount range, and both
     * the page request and the export request send it.
     */
    lateinit var filter: Filter.PliFilter
    lateinit var dropDownUtil: DropDownUtil
    lateinit var linearLayoutManager: LinearLayoutManager
    var farmers = arrayListOf<Farmer>()
    lateinit var progressBar: ProgressBar
    lateinit var farmerList: RecyclerView
    lateinit var startAmount: EditText
    lateinit var endAmount: EditText
    lateinit var go: Button
    /**
     * Next page to request, counting from 1; it is advanced only after a non-empty page arrives
     * and is reset to 1 by the go button.
     */
    var pageNo = 1
    /** The page request in flight, if any; the reply to an older one (for a range since changed) is dropped. */
    var pageCall: Call<ArrayList<Farmer>>? = null

    var isScrolling = false
    var currentItems = 0
    var totalItems = 0
    var scrollOutItems = 0

    /**
     * Report type codes sent to the export endpoint; PDF stays selected until a menu choice
     * changes it.
     */
    var REPORT_TYPE_EXCEL = 3
    var REPORT_TYPE_PDF = 2
    var selectedReportType = REPORT_TYPE_PDF
    lateinit var download: RelativeLayout
    lateinit var pisReportAdapter: PisReportAdapter
    var scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            // The AbsListView touch-scroll constant has the same value as RecyclerView's dragging
            // state, so only a user drag sets the flag, and onScrolled calls caused by layout
            // alone never trigger a load.
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isScrolling = true
            }

        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            // childCount counts the attached rows, roughly those on screen, while itemCount is the
            // adapter's total.
            currentItems = linearLayoutManager.childCount
            totalItems = linearLayoutManager.itemCount
            scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()

            // The last item is visible when the visible count plus the first visible position
            // equals the total, e.g. 5 + 15 == 20. Clearing isScrolling first keeps further scroll
            // events from the same drag from sending duplicate requests, and no page is asked for
            // while one is in flight.
            if (isScrolling && pageCall == null && (currentItems + scrollOutItems == totalItems)) {

                isScrolling = false
                downloadPisReport()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_pis_report, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dropDownUtil = DropDownUtil(activity as Context)
        progressBar = view.findViewById(R.id.progressBar)
        farmerList = view.findViewById(R.id.list)
        startAmount = view.findViewById(R.id.startAmount)
        endAmount = view.findViewById(R.id.endAmount)
        download = view.findViewById(R.id.download)
        go = view.findViewById(R.id.go)
        val gson = Gson()
        // The arguments must carry the filter JSON under "filter" before the view is created,
        // since every request below sends it.
        filter = gson.fromJson(arguments?.getString("filter"), Filter.PliFilter::class.java)

        go.setOnClickListener {
            val startAmountValue = startAmount.text.toString()
            val endAmountValue = endAmount.text.toString()
            // An empty or non-numeric field leaves that end of the range open.
            filter.startAmount = startAmountValue.toIntOrNull()
            filter.endAmount = endAmountValue.toIntOrNull()
            // Starts over at page 1, emptying and redrawing the list the adapter shares before the
            // request. downloadPisReport replaces pageCall, so a reply for the old range, such as
            // page 3 arriving after this tap, is ignored.
            pageNo = 1
            farmers.clear()
            pisReportAdapter.notifyDataSetChanged()
            downloadPisReport()
        }
        // The adapter and layout manager must exist before the first request, since its reply
        // notifies the adapter and the scroll listener reads the layout manager.
        configureAdapter()
        downloadPisReport()
        // Installs the click listener that opens the PDF / Excel menu
        showDownloadOptions()
    }

    /**
     * Opens the farmer's detail screen, passing the whole Farmer as a JSON extra named "farmer";
     * the adapter calls it when a row's call view is tapped.
     */
    inner class OnFarmerClickImpl : PisReportAdapter.OnCallClick {
        override fun onClick(farmer: Farmer) {
            val intent = Intent(activity as Context, FarmDetailActivity::class.java)
            intent.putExtra("farmer", Gson().toJson(farmer))
            startActivity(intent)
        }
    }

    /**
     * The adapter holds the fragment's farmers list itself, so new rows appear when that list is
     * appended to and notifyDataSetChanged is called.
     */
    private fun configureAdapter() {

        pisReportAdapter = PisReportAdapter(farmers, OnFarmerClickImpl())
        linearLayoutManager = LinearLayoutManager(activity as Context)
        farmerList.layoutManager = linearLayoutManager
        farmerList.adapter = pisReportAdapter
        farmerList.addOnScrollListener(scrollListener)
    }

    /**
     * Requests page pageNo for the current filter, with 1 as the last argument, and records the
     * call in pageCall before enqueueing so the callbacks can tell whether they belong to the
     * latest request.
     */
    private fun downloadPisReport() {
        progressBar.visibility = View.VISIBLE
        val retrofit = ApiClient.getClient(requireContext())

        val apiService = retrofit.create(ApiService::class.java)

        val call = apiService.fetchPISReport(filter, pageNo, 1)
        pageCall = call
        call.enqueue(object : Callback<ArrayList<Farmer>> {
            override fun onFailure(call: Call<ArrayList<Farmer>>, t: Throwable) {
                // A failure keeps pageNo, so the next drag to the end asks for the same page
                // again.
                if (call != pageCall) return
                pageCall = null
                progressBar.visibility = View.GONE
            }

            override fun onResponse(
                call: Call<ArrayList<Farmer>>,
                response: Response<ArrayList<Farmer>>
            ) {
                if (call != pageCall) return
                pageCall = null
                progressBar.visibility = View.GONE
                // An empty or missing body, as on an error status, leaves pageNo alone. A
                // non-empty page, for example 20 farmers for page 1, is appended and pageNo
                // becomes 2.
                if ((response.body() != null) && !response.body()?.isEmpty()!!) {
                    val pageFarmers = response.body()
                    pageNo += 1
                    pageFarmers?.forEach {
                        farmers.add(it)
                    }
                    pisReportAdapter.notifyDataSetChanged()
                }
            }
        })
    }

    /**
     * Asks for an export of the filtered report in selectedReportType and, when the reply carries
     * a path, opens the download dialog for it. The isAdded check keeps childFragmentManager from
     * being used once the fragment is gone, and failures are ignored.
     */
    private fun getFilePath() {
        val retrofit = ApiClient.getClient(requireContext())
        val apiService = retrofit.create(ApiService::class.java)
        val call = apiService.fetchDownloadablePisReportPathPath(filter, 1, selectedReportType)
        call.enqueue(object : Callback<ExportReportResponse> {
            override fun onResponse(
                call: Call<ExportReportResponse>,
                response: Response<ExportReportResponse>
            ) {
                if (!isAdded) return
                val responseBody = response.body()
                if (responseBody != null) {
                    val filePath = responseBody.path
                    if (filePath != null) {
                        download(filePath)
                    }
                }
            }

            override fun onFailure(call: Call<ExportReportResponse>, t: Throwable) {
            }
        })
    }

    /**
     * A fresh popup is built on every tap. Item id 0 maps to PDF and any other id to Excel, and
     * returning true marks the click as handled.
     */
    private fun showDownloadOptions() {
        download.setOnClickListener { view ->
            val popup = PopupMenu(requireContext(), view)
            popup.menu.add(Menu.FIRST, 0, Menu.FIRST, "PDF")
            popup.menu.add(Menu.FIRST, 1, Menu.FIRST, "Excel")
            popup.show()
            popup.setOnMenuItemClickListener {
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
    }

    /**
     * The export path serves as the file name and, under "downloads/", as the relative URL, so
     * "r.pdf" becomes "downloads/r.pdf".
     */
    private fun download(fileName: String) {
        val fragment = DocumentDownloaderFragment()
        val args = Bundle()
        args.putString("filename", fileName)
        args.putString("fileUrl", "downloads/$fileName")
        fragment.arguments = args
        fragment.show(childFragmentManager, "")
    }

    /**
     * Binds farmers to rows of listview_row_pli_report; because the list is the fragment's own,
     * its appends and clears show here after a notify.
     */
    class PisReportAdapter(val farmers: ArrayList<Farmer>, var onCallClick: OnCallClick) :
        RecyclerView.Adapter<PisReportAdapter.BenefitViewHolder>() {

        /**
         * Taken from the parent in onCreateViewHolder, which runs before any bind, and used by
         * bind to start Glide loads.
         */
        lateinit var context: Context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BenefitViewHolder {
            return BenefitViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.listview_row_pli_report, parent, false)
            )
                .also { context = parent.context }
        }

        override fun getItemCount(): Int {
            return farmers.size
        }

        override fun onBindViewHolder(holder: BenefitViewHolder, position: Int) {
            val farmer = farmers[position]
            holder.bind(farmer, context)

            holder.itemView.setOnClickListener {

            }
            // The listener captures position at bind time; notifyDataSetChanged rebinds rows,
            // which refreshes it.
            holder.itemView.findViewById<View>(R.id.call)
                .setOnClickListener { onCallClick.onClick(farmers[position]) }
        }

        /**
         * Looks up its row views once per holder, so bind only sets values.
         */
        class BenefitViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val name = itemView.findViewById<TextView>(R.id.name)
            private val phoneNumber = itemView.findViewById<TextView>(R.id.phoneNumber)
            private val face = itemView.findViewById<ImageView>(R.id.face)
            private val block = itemView.findViewById<TextView>(R.id.block)
            private val village = itemView.findViewById<TextView>(R.id.village)
            private val incentiveAmount = itemView.findViewById<TextView>(R.id.incentiveAmount)

            fun bind(farmer: Farmer, context: Context) {
                name.text = "${farmer.firstName} ${farmer.lastName}"
                phoneNumber.text =
                    farmer.phoneNumber
                block.text = farmer.block?.name
                village.text = farmer.ward?.name
                // Shows the amount of the first PLI that falls within the companion's range.
                val pli = getPli(farmer.plis)
                incentiveAmount.text = pli?.amount.toString()
                val options = RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.farmer_avatar)
                    .error(R.drawable.farmer_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                // Farmers with a user account get their profile picture from the portal's upload
                // folder by file name, and the rest get the bundled farmer image. Both loads use a
                // circle crop with the avatar as placeholder and error image.
                if (farmer.user != null) {
                    Glide.with(context)
                        .load("https://portal.example/uploads/profile-picture/" + farmer.user?.profilePicture)
                        .apply(options)
                        .into(face)
                } else Glide.with(context)
                    .load(R.drawable.farmer)
                    .apply(options)
                    .into(face)
            }
        }

        interface OnFarmerClick {
            fun onClick(farmer: Farmer)
        }

        /**
         * Implemented by OnFarmerClickImpl and called with the tapped row's farmer.
         */
        interface OnCallClick {
            fun onClick(farmer: Farmer)
        }
    }
}
