/*
 * Shows a paged list of farmers who grow a chosen crop, lets the user switch crops from a popup,
 * and downloads the matching report as a PDF or Excel file. A crop filter arrives as JSON in the
 * fragment arguments. downloadCropReport sends that filter with the current page number and
 * appends each reply to the farmers list, which the adapter shares. The scroll listener requests
 * the next page, and pageCall makes sure only the newest request can change the list. The
 * companion's selectedCrop is static, so every view holder, and every instance of this fragment,
 * reads it to pick which crop name a row shows.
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

import java.util.ArrayList

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.entities.CropDetail
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.response.ExportReportResponse
import sk.gov.renrilio.fragments.DocumentDownloaderFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class CropReportFragment : Fragment() {

    lateinit var farmerList: RecyclerView
    lateinit var download: RelativeLayout
    lateinit var crop: TextView
    /**
     * This same list instance is handed to the adapter, so appending or clearing here followed by
     * a notify call is all that is needed to update the rows.
     */
    var farmers: ArrayList<Farmer> = ArrayList()
    lateinit var cropListAdapter: CropReportAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * The next page to request; it starts at 1 and only advances after a non-empty page arrives.
     */
    var pageNo = 1
    /** The page request in flight, if any; the reply to an older one (for a crop since changed) is dropped. */
    var pageCall: Call<ArrayList<Farmer>>? = null
    var isScrolling = false
    var currentItems = 0
    var totalItems = 0
    var scrollOutItems = 0
    /**
     * These values are sent as the report-type argument of the export request, chosen through the
     * PDF and Excel menu items.
     */
    var REPORT_TYPE_EXCEL = 3
    var REPORT_TYPE_PDF = 2
    var selectedReportType = REPORT_TYPE_PDF

    lateinit var progressBar: ProgressBar
    lateinit var filter: Filter.CropFilter
    lateinit var dropDownUtil: DropDownUtil

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_crop_report, container, false)
    }

    /**
     * The menu is rebuilt on every tap from the current crop list, with each item id set to the
     * crop id; a crop whose id is null makes !! throw when the menu opens.
     */
    private fun configureCropPopup(cropText: TextView){
        cropText.setOnClickListener { view ->
            val popup = PopupMenu(activity as Context, view)
            for (crop in dropDownUtil.crops){
                popup.menu.add(Menu.FIRST, crop.id!!, Menu.FIRST, crop.name)
            }
            popup.show()

            popup.setOnMenuItemClickListener { item ->
                setSelectedCrop(item.itemId)
                farmers.clear()
                cropListAdapter.notifyDataSetChanged()
                pageNo = 1
                cropText.text = item.title
                downloadCropReport();
                true
            }
        }
    }

    /**
     * Copies the id into both the static selectedCrop, which rows use for their labels, and
     * filter.cropId, which list and export requests send; if no crop matches, neither value
     * changes.
     */
    private fun setSelectedCrop(cropId: Int) {
        for (crop in dropDownUtil.crops){

            if (crop.id == cropId){
                selectedCrop = crop.id
                filter.cropId = selectedCrop
                break
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dropDownUtil = DropDownUtil(activity as Context)
        progressBar = view.findViewById(R.id.progressBar)
        farmerList = view.findViewById(R.id.list)
        download = view.findViewById(R.id.download)
        crop = view.findViewById(R.id.crop)
        val gson = Gson()
        // Gson builds the filter from the JSON string stored under "filter" in the arguments.
        filter = gson.fromJson(arguments?.getString("filter"), Filter.CropFilter::class.java)
        // The rows name the crop of this filter, not one picked on an earlier screen.
        selectedCrop = filter.cropId ?: 0

        // The adapter must exist before the first request, because its reply calls
        // cropListAdapter.notifyDataSetChanged.
        configureAdapter()
        downloadCropReport()
        configureCropPopup(crop)
        showDownloadOptions()
    }

    private fun configureAdapter() {
        cropListAdapter = CropReportAdapter(farmers,  OnFarmerClickImpl())
        linearLayoutManager = LinearLayoutManager(activity as Context)
        farmerList.layoutManager = linearLayoutManager
        farmerList.adapter = cropListAdapter
        farmerList.addOnScrollListener(scrollListener)
    }

    /**
     * Asks the server to export the current filter as selectedReportType and, when the reply has a
     * path, opens the downloader for it; on a failed request nothing is shown.
     */
    private fun getFilePath(){

        val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val pathCall = apiService.fetchDownloadableCropReportPathPath(filter, 1, selectedReportType)

        pathCall.enqueue(object : Callback<ExportReportResponse> {
            override fun onResponse(
                    call: Call<ExportReportResponse>,
                    response: Response<ExportReportResponse>
            ) {
                // Showing the dialog needs childFragmentManager, so a reply that arrives after the
                // fragment is detached is ignored.
                if (!isAdded) return
                if (response != null) {
                    response.body()?.path?.let { download(it) }
                }
            }
            override fun onFailure(call: Call<ExportReportResponse>, t: Throwable) {
            }
        })
    }

    private fun showDownloadOptions(){
        download.setOnClickListener { view ->
            val popup = PopupMenu(requireContext(), view)
            popup.menu.add(Menu.FIRST, 0, Menu.FIRST, "PDF")
            popup.menu.add(Menu.FIRST, 1, Menu.FIRST, "Excel")
            popup.show()

            popup.setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    0 -> {
                        selectedReportType = REPORT_TYPE_PDF
                        getFilePath()
                    }
                    else -> {
                        selectedReportType = REPORT_TYPE_EXCEL
                        getFilePath()
                    }
                }
                true
            }
        }
    }

    // Loads the next page once the user has scrolled to the end of the list
    var scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // AbsListView's touch-scroll constant has the value 1, the same as RecyclerView's
            // dragging state, so this flags a scroll started by the user's finger.
            if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                isScrolling = true
            }
        }
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            currentItems = linearLayoutManager.childCount
            totalItems = linearLayoutManager.itemCount
            scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()

            // The last item is visible when visible count plus first visible position equals the
            // total. For example, 10 visible from position 40 of 50 triggers a load. Clearing
            // isScrolling allows one request per touch drag, and none is sent while one is in
            // flight.
            if (isScrolling && pageCall == null && (currentItems + scrollOutItems == totalItems)) {
                isScrolling = false
                downloadCropReport()
            }
        }
    }

    /**
     * Each call fetches page pageNo for the current filter and stores the Call in pageCall,
     * replacing any earlier one, so only this request's reply can change the list or hide the
     * spinner.
     */
    private fun downloadCropReport() {

        progressBar.visibility = View.VISIBLE

        val apiService = ApiClient.getClient(requireContext()).create(ApiService::class.java)
        val call = apiService.fetchCropReport(filter, pageNo, 1)
        pageCall = call

        call.enqueue(object : Callback<ArrayList<Farmer>> {
            override fun onResponse(
                    call: Call<ArrayList<Farmer>>,
                    response: Response<ArrayList<Farmer>>
            ) {
                if (call != pageCall) return
                // Clearing pageCall lets the scroll listener send the next request.
                pageCall = null
                progressBar.visibility = View.GONE
                // An empty or missing body leaves pageNo unchanged, so the next scroll to the
                // bottom asks for the same page again.
                if (response.body() != null && response.body()!!.isNotEmpty()) {
                    pageNo++
                    for (farmer in response.body() as List<Farmer>) {
                        farmers.add(farmer)
                    }
                    cropListAdapter.notifyDataSetChanged()
                }
            }

            override fun onFailure(call: Call<ArrayList<Farmer>>, t: Throwable) {
                if (call != pageCall) return
                pageCall = null
                progressBar.visibility = View.GONE
            }

        })

    }

    class CropReportAdapter(
            val farmers: ArrayList<Farmer>,
            onCallClick: OnCallClick
    ): RecyclerView.Adapter<CropReportAdapter.CropViewHolder>() {

        /**
         * Taken from the parent in onCreateViewHolder; RecyclerView creates a holder before it
         * binds one, so the value is set by the time bind uses it for Glide.
         */
        lateinit var context: Context
        var onCallClick: OnCallClick = onCallClick

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CropViewHolder {
            val inflatedView = LayoutInflater
                    .from(parent.context).inflate(R.layout.listview_row_crop_report, parent, false)
            context = parent.context
            return CropViewHolder(inflatedView)
        }

        override fun getItemCount(): Int {
            return farmers.size
        }

        override fun onBindViewHolder(viewHolder: CropViewHolder, position: Int) {
            viewHolder.bind(farmers[position], context)
            viewHolder.itemView.setOnClickListener { view ->

            }
            // The listener captures the position at bind time and passes that farmer to
            // onCallClick. The fragment's OnFarmerClickImpl handles it by opening the detail
            // screen.
            viewHolder.itemView.findViewById<View>(R.id.call).setOnClickListener { view ->
                onCallClick.onClick(farmers[position])
            }
        }

        class CropViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name: TextView
            private val phoneNumber: TextView
            private val face: ImageView
            private val block: TextView
            private val village: TextView
            private val cropName: TextView

            init {
                name = view.findViewById(R.id.name)
                phoneNumber = view.findViewById(R.id.phoneNumber)
                face = view.findViewById(R.id.face)
                block = view.findViewById(R.id.block)
                village = view.findViewById(R.id.village)
                cropName = view.findViewById(R.id.cropName)
            }

            /**
             * The crop label comes from the farmer's crop details. With selectedCrop 5 and a
             * detail whose crop id is 5, its crop name is shown. With no match the lookup gives
             * null, the label becomes empty, and the check below changes it to "Multiple". When
             * selectedCrop is 0 the lookup is skipped.
             */
            fun bind(farmer: Farmer, context: Context) {
                name.text = farmer.firstName + " " + farmer.lastName
                phoneNumber.text = farmer.phoneNumber
                block.text = farmer.block?.name
                village.text = farmer.ward?.name

                // A crop id of 0 means no single crop is selected
                if (selectedCrop == null || selectedCrop != 0) {
                    val detail = farmer.cropDetails?.let { searchCrop(it, selectedCrop) }
                    cropName.text = detail?.crop?.name
                }

                if (cropName.text.equals("")){
                    cropName.text = "Multiple"
                }


                val options = RequestOptions()
                        .centerCrop()
                        .circleCrop()
                        .placeholder(R.drawable.farmer_avatar)
                        .error(R.drawable.farmer_avatar)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)

                // With a linked user, the picture is loaded from a fixed upload path followed by
                // the user's profilePicture name. Otherwise a bundled drawable is used, and the
                // placeholder and error avatar cover slow or failed loads.
                if (farmer.user != null ) {
                    Glide.with(context)
                            .load("https://agri-portal.example/uploads/profile-picture/" + farmer.user.profilePicture)
                            .apply(options)
                            .into(face)
                }else{
                    Glide.with(context)
                            .load(R.drawable.farmer)
                            .apply(options)
                            .into(face)
                }
            }
        }
        interface OnFarmerClick {
            fun onClick(farmer: Farmer)
        }

        interface OnCallClick {
            fun onClick(farmer: Farmer)
        }

    }

    /**
     * Implements OnCallClick, so it is the handler for the row's call view: it serializes the
     * farmer to JSON under "farmer" and starts FarmDetailActivity.
     */
    inner class OnFarmerClickImpl : CropReportAdapter.OnCallClick {
        override fun onClick(farmer: Farmer) {
            val intent = Intent(activity, FarmDetailActivity::class.java)
            intent.putExtra("farmer", Gson().toJson(farmer))
            startActivity(intent)
        }
    }

    /**
     * Passes the server's file name and a relative URL to the downloader dialog; for example,
     * "r.pdf" becomes "downloads/r.pdf".
     */
    private fun download(fileName: String) {
        val dialog = DocumentDownloaderFragment()
        var bundle = Bundle()
        bundle.putString("filename", fileName)
        bundle.putString("fileUrl", "downloads/" + fileName)
        dialog.arguments = bundle
        dialog.show(childFragmentManager, "")
    }

    companion object {
        /**
         * This value is static, so it is shared by every instance of this fragment and read by
         * every view holder during bind. Zero means no single crop is selected, and onViewCreated
         * and crop selection overwrite it.
         */
        var selectedCrop: Int? = 0

        /**
         * A linear scan that returns the first detail whose crop id equals cropId, or null for an
         * empty list or no match; a null cropId matches a detail whose crop or crop id is null.
         */
        fun searchCrop(cropDetails: ArrayList<CropDetail>, cropId: Int?): CropDetail? {
            for (cropDetail in cropDetails){
                if (cropDetail.crop?.id == cropId){
                    return cropDetail
                }
            }
            return null
        }
    }
}
