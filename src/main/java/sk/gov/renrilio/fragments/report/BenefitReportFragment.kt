/*
 * Shows a paged list of farmers from the benefit report, filtered by a scheme and a benefit chosen
 * from popup menus, and lets the user export the same filter as a file. The filter arrives as JSON
 * in the fragment's arguments. Choosing a scheme or a benefit updates the filter, empties the
 * shared farmers list, resets pageNo to 1 and requests again, while scrolling to the bottom
 * requests the next page. pageCall marks the one request whose reply is applied, and the
 * companion's selectedBenefit tells each row which received benefit to name. Export asks the
 * server for a file path for the filter and report type and passes it to a download dialog.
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
import sk.gov.renrilio.entities.BenefitDetail
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.KeyValue
import sk.gov.renrilio.entities.Scheme
import sk.gov.renrilio.entities.response.ExportReportResponse
import sk.gov.renrilio.fragments.DocumentDownloaderFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

/**
 * Needs a "filter" argument holding a Filter.BenefitFilter as JSON, which onViewCreated parses
 * before any request is made.
 */
class BenefitReportFragment : Fragment() {

    /**
     * Set only by a pick in the scheme popup; its benefits fill the benefit popup, so that popup
     * is wired only after a scheme is chosen.
     */
    var selectedScheme: Scheme? = null
    lateinit var dropDownUtil: DropDownUtil
    lateinit var progressBar: ProgressBar
    lateinit var farmerList: RecyclerView
    /**
     * The adapter keeps this same list instance, so resets clear it in place and pages are
     * appended to it; assigning a new list would leave the adapter showing the old one.
     */
    var farmers = arrayListOf<Farmer>()
    lateinit var benefitListAdapter: BenefitReportAdapter
    lateinit var filter: Filter.BenefitFilter
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Armed by a touch drag and disarmed when a page is requested, so scrolling that continues
     * after a request does not ask for another page on its own.
     */
    var isScrolling = false
    var currentItems = 0
    var totalItems = 0
    var scrollOutItems = 0
    /**
     * Next page to request, starting at 1; it advances only after a non-empty page arrives, so
     * after an empty or failed reply the next trigger asks for the same page again.
     */
    var pageNo = 1
    /** The page request in flight, if any; the reply to an older one (for a filter since changed) is dropped. */
    var pageCall: Call<ArrayList<Farmer>>? = null
    lateinit var download: RelativeLayout
    lateinit var benefit: TextView
    lateinit var scheme: TextView

    /**
     * Sent to the export request as the report type; the PDF and Excel menu items choose between
     * these two values.
     */
    var REPORT_TYPE_PDF = 2
    var REPORT_TYPE_EXCEL = 3

    var selectedReportType: Int = REPORT_TYPE_PDF

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_benefit_report, container, false)
    }

    /**
     * setOnClickListener replaces any earlier listener, so calling this again after each scheme
     * pick leaves one handler, and the menu is built from selectedScheme when it is clicked.
     */
    private fun configureBenefitPopup(benefitText: TextView) {
        benefitText.setOnClickListener {
            val popup = PopupMenu(activity, it)

            val benefits: ArrayList<KeyValue>? = selectedScheme?.benefits
            for (benefit in benefits!!) {
                // Each item's id is the benefit id, which setSelectedBenefit looks up again on a
                // pick.
                popup.menu.add(Menu.FIRST, benefit.id, Menu.FIRST, benefit.name)
            }

            popup.show()
            popup.setOnMenuItemClickListener { item ->
                setSelectedBenefit(item!!.itemId)

                // Rows are cleared and paging restarts at 1 before the request, so the new
                // filter's first page is not appended after the old results.
                farmers.clear()
                benefitListAdapter.notifyDataSetChanged()
                pageNo = 1

                benefitText.text = item!!.title

                // The new call replaces pageCall, so a reply still due for the old filter is
                // dropped when it arrives.
                downloadBenefitReport()

                return@setOnMenuItemClickListener true
            }
        }
    }

    /**
     * Binds farmers to rows; the list belongs to the fragment too, which appends to it, clears it
     * and notifies this adapter.
     */
    class BenefitReportAdapter(
        val farmers: ArrayList<Farmer>,
        var onCallClick: OnCallClick
    ) : RecyclerView.Adapter<BenefitReportAdapter.BenefitViewHolder>() {

        /**
         * Taken from the parent in onCreateViewHolder, which runs before any bind of that holder,
         * and handed to Glide in bind.
         */
        lateinit var context: Context

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BenefitViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                .inflate(R.layout.listview_report_benefit, parent, false)
            context = parent.context;
            return BenefitViewHolder(view)
        }

        override fun getItemCount(): Int {
            return farmers.size
        }

        override fun onBindViewHolder(holder: BenefitViewHolder, position: Int) {
            holder.bind(farmers[position], context)
            holder.itemView.setOnClickListener {
            }
            // The click reads the position captured at bind time; each full notifyDataSetChanged
            // rebinds the visible rows, so the captured position follows resets and appends.
            holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
                onCallClick.onClick(farmers[position])
            }
        }

        interface OnFarmerClick {
            fun onClick(farmer: Farmer)
        }

        interface OnCallClick {
            fun onClick(farmer: Farmer)
        }

        class BenefitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name: TextView = view.findViewById(R.id.name)
            private val phoneNumber: TextView = view.findViewById(R.id.phoneNumber)
            private val face: ImageView = view.findViewById(R.id.face)
            private val block: TextView = view.findViewById(R.id.block)
            private val village: TextView = view.findViewById(R.id.village)
            private val benefitName: TextView = view.findViewById(R.id.benefitName)

            /**
             * Reads the companion's selectedBenefit, which is shared by every instance, to choose
             * which received benefit's name to show.
             */
            fun bind(farmer: Farmer, context: Context) {
                name.text = "${farmer.firstName} ${farmer.lastName}"
                phoneNumber.text = farmer.phoneNumber
                block.text = farmer.block?.name
                village.text = farmer.ward?.name

                // A null selection does not equal 0, so it takes the else branch. Example: with
                // selectedBenefit 5 and received benefits with ids 3 and 5, searchBenefit returns
                // the entry with id 5 and its name is shown.
                if (selectedBenefit == 0) {
                    benefitName.text = farmer.benefitReceived?.get(0)?.benefit?.name
                } else {
                    val benefitDetail = farmer.benefitReceived?.let { searchBenefit(it, selectedBenefit) }
                    benefitName.text = benefitDetail?.benefit?.name
                }

                val requestOptions: RequestOptions = RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.farmer_avatar) //loading placeholder
                    .error(R.drawable.farmer_avatar) //if "farmer.getProfilePicture()" is wrong url or null
                    .diskCacheStrategy(DiskCacheStrategy.ALL) // caching strategy
                    .priority(Priority.HIGH);


                // With no user a bundled drawable is loaded instead; both loads share the same
                // options, so the avatar drawable covers loading and errors.
                if (farmer.user != null) {
                    Glide.with(context)
                        .load("https://farm-records.example/uploads/profile-picture/${farmer.user!!.profilePicture}")
                        .apply(requestOptions)
                        .into(face)
                } else {
                    Glide.with(context)
                        .load(R.drawable.farmer)
                        .apply(requestOptions)
                        .into(face)
                }
            }
        }
    }

    /**
     * Shared by all instances of the fragment and read by view holders, which hold no reference to
     * the fragment.
     */
    companion object {
        var selectedBenefit: Int? = null
        /**
         * Returns the first detail whose benefit id equals benefitId, or null when none matches or
         * the list is empty; a null benefitId matches a detail with no benefit or with a null id.
         */
        fun searchBenefit(benefitDetails: ArrayList<BenefitDetail>, benefitId: Int?): BenefitDetail? {
            for (benefitDetail in benefitDetails) {
                if (benefitDetail.benefit?.id == benefitId) {
                    return benefitDetail
                }
            }
            return null
        }
    }

    /**
     * Looks the id up in dropDownUtil.benefits; when nothing matches, selectedBenefit and the
     * filter keep their previous values.
     */
    private fun setSelectedBenefit(id: Int) {
        for (benefit in dropDownUtil.benefits) {
            if (benefit.id == id) {
                selectedBenefit = benefit.id
                filter.benefitId = selectedBenefit
                break
            }
        }
    }

    /**
     * Item ids are scheme ids, so setSelectedScheme can find the scheme again from the picked
     * item.
     */
    private fun configureSchemePopup(schemeText: TextView) {
        schemeText.setOnClickListener {
            val popup = PopupMenu(activity, it)
            for (scheme in dropDownUtil.schemes) {
                // adding schemes into the popup menu
                popup.menu.add(Menu.FIRST, scheme.id, Menu.FIRST, scheme.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->

                setSelectedScheme(item!!.itemId)
                // Wired only now, because the benefit menu reads selectedScheme and its benefits.
                configureBenefitPopup(benefit)

                // Same reset as for a benefit change: the new scheme's farmers replace the old
                // ones from page 1. The benefit picked under the old scheme is dropped.
                selectedBenefit = null
                filter.benefitId = null
                farmers.clear()
                benefitListAdapter.notifyDataSetChanged()
                pageNo = 1

                schemeText.text = item!!.title
                benefit.text = "Not selected"
                downloadBenefitReport()

                return@setOnMenuItemClickListener true
            }
        }
    }

    /**
     * Sets selectedScheme and the filter's schemeId together; an id with no match changes neither.
     */
    private fun setSelectedScheme(id: Int) {

        for (scheme in dropDownUtil.schemes) {

            if (scheme.id == id) {
                selectedScheme = scheme
                filter.schemeId = selectedScheme?.id
                break
            }
        }
    }

    /**
     * The filter must be parsed and the adapter created before the first request, because its
     * callback reads filter and notifies benefitListAdapter, both lateinit and unusable until set.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dropDownUtil = DropDownUtil(activity as Context)
        progressBar = view.findViewById(R.id.progressBar)
        farmerList = view.findViewById(R.id.list)
        download = view.findViewById(R.id.download)
        benefit = view.findViewById(R.id.benefit)
        scheme = view.findViewById(R.id.scheme)

        val gson = Gson()
        filter = gson.fromJson(arguments?.getString("filter"), Filter.BenefitFilter::class.java)
        // The rows name the benefit of this filter, not one picked on an earlier screen.
        selectedBenefit = filter.benefitId
        configureAdapter()
        downloadBenefitReport()
        configureSchemePopup(scheme)

        showDownloadOptions()
    }

    private fun configureAdapter() {
        // setting up the adapter
        benefitListAdapter = BenefitReportAdapter(farmers, OnFarmerClickImpl())
        linearLayoutManager = LinearLayoutManager(activity)
        farmerList.layoutManager = linearLayoutManager
        farmerList.adapter = benefitListAdapter
        farmerList.addOnScrollListener(scrollListener)
    }

    /**
     * Drives paging: onScrollStateChanged arms on a touch drag, and onScrolled checks whether the
     * last loaded item is on screen.
     */
    var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)

            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isScrolling = true
            }
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

            // Example: 10 rows on screen, first visible at position 40 and 50 items loaded give 10
            // + 40 == 50, so the next page is requested.
            currentItems = linearLayoutManager.childCount
            totalItems = linearLayoutManager.itemCount
            scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()

            // load the next page once the end of the list is reached
            if (isScrolling && pageCall == null && currentItems + scrollOutItems == totalItems) {
                // Disarmed before the request so one drag asks for at most one page, even though
                // onScrolled keeps firing at the bottom. No page is asked for while one is in
                // flight.
                isScrolling = false
                downloadBenefitReport()
            }
        }
    }

    /**
     * Shows the progress bar, requests page pageNo for the current filter and records the call in
     * pageCall; only that call's reply or failure is applied, and it clears pageCall so scrolling
     * may request again.
     */
    private fun downloadBenefitReport() {
        // request benefits from server
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(requireActivity())
            .create(ApiService::class.java)
        val call = apiService.fetchBenefitReport(filter, pageNo, 1)
        pageCall = call
        call.enqueue(object : Callback<ArrayList<Farmer>> {
            override fun onFailure(call: Call<ArrayList<Farmer>>, t: Throwable) {
                // A superseded call returns at once and leaves the progress bar to the current
                // call.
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
                // A null or empty body changes nothing but hiding the progress bar, and pageNo
                // stays where it was.
                if (response.body() != null) {
                    if (response.body()!!.isNotEmpty()) {
                        val farmers: ArrayList<Farmer>? = response.body()
                        pageNo++
                        if (farmers != null) {
                            for (farmer in farmers) {
                                // Appended after earlier pages; a fresh start happens only because
                                // the popups clear the list before requesting.
                                this@BenefitReportFragment.farmers.add(farmer)
                            }
                        }
                        // refresh the list with the newly loaded farmers
                        benefitListAdapter.notifyDataSetChanged()
                    }
                }
            }
        })
    }

    /**
     * Asks the server for an exported file of the current filter in selectedReportType and, when
     * the reply carries a path, opens the download dialog; a failure or missing path shows
     * nothing.
     */
    private fun getFilePath() {
        val apiService = ApiClient.getClient(requireContext())
            .create(ApiService::class.java)

        val call = apiService.fetchDownloadableBenefitDetailPath(filter, 1, selectedReportType)

        call.enqueue(object : Callback<ExportReportResponse?> {
            override fun onResponse(
                call: Call<ExportReportResponse?>,
                response: Response<ExportReportResponse?>?
            ) {
                // The reply may arrive after the fragment has left its activity, when
                // childFragmentManager cannot show the dialog.
                if (!isAdded) return
                if (response != null) {
                    val path = response.body()?.path
                    if (path != null) {
                        download(path)
                    }
                }
            }

            override fun onFailure(call: Call<ExportReportResponse?>?, t: Throwable?) {}
        })
    }

    /**
     * Item id 0 chooses PDF; any other id chooses Excel.
     */
    private fun showDownloadOptions() {
        download.setOnClickListener {
            val popup = PopupMenu(requireContext(), it)
            popup.menu.add(Menu.FIRST, 0, Menu.FIRST, "PDF")
            popup.menu.add(Menu.FIRST, 1, Menu.FIRST, "Excel")
            popup.show()

            popup.setOnMenuItemClickListener { item ->
                when (item!!.itemId) {
                    0 -> {
                        selectedReportType = REPORT_TYPE_PDF
                        getFilePath()
                    }

                    else -> {
                        selectedReportType = REPORT_TYPE_EXCEL
                        getFilePath()
                    }
                }

                return@setOnMenuItemClickListener true
            }
        }
    }

    /**
     * Passes the file name and its relative path under downloads/ to a DocumentDownloaderFragment
     * shown as a dialog owned by this fragment.
     */
    private fun download(fileName: String) {

        val fragment = DocumentDownloaderFragment()
        val args = Bundle()
        args.putString("filename", fileName)

        val path = "downloads/${fileName}"
        args.putString("fileUrl", path)

        fragment.arguments = args
        fragment.show(childFragmentManager, "")
    }

    // handles clicks on a farmer's call button
    inner class OnFarmerClickImpl : BenefitReportAdapter.OnCallClick {
        /**
         * Handler given to the adapter for the call button: opens the farm detail screen with the
         * farmer passed as a JSON string under "farmer".
         */
        override fun onClick(farmer: Farmer) {
            val intent = Intent(activity, FarmDetailActivity::class.java)
            val gson = Gson()
            val farmerJson = gson.toJson(farmer)
            intent.putExtra("farmer", farmerJson)
            startActivity(intent)
        }
    }
}
