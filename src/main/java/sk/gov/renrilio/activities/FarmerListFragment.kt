/*
 * Shows a paged list of farmers in a dialog and opens a detail screen for the farmer whose call
 * button is tapped. onViewCreated reads the user's assigned place as JSON from SharedPref and
 * narrows the district list. Head office keeps every district with its blocks cleared; any other
 * user keeps only their own district. It then builds the FarmerFilter, wires the RecyclerView and
 * requests page 1. The scroll listener asks for the next page when the last row comes into view.
 * The fragment and adapter share one farmers list: each non-empty response is appended to it and
 * advances pageNo, while the loading flag stops requests from overlapping.
 */
package sk.gov.renrilio.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.fragments.report.Filter
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class FarmerListFragment:DialogFragment(){
    /**
     * Used as is when no assigned place is stored; otherwise onViewCreated replaces it before the
     * first request.
     */
    var filter = Filter.FarmerFilter()
    lateinit var dropDownUtil: DropDownUtil
    /**
     * The adapter holds this same list instance, so appending here and then notifying the adapter
     * is how new pages appear.
     */
    var farmers = ArrayList<Farmer>()
    lateinit var farmerListAdapter:FarmerListAdapter
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var error:TextView
    lateinit var farmerList:RecyclerView
    lateinit var progressBar:ProgressBar
    /**
     * Set when a touch drag starts and cleared when that drag triggers a page request.
     */
    var isScrolling = false
    /**
     * True from enqueue until either callback runs.
     */
    var loading = false
    var currentItems= 0
    var totalItems= 0
    var scrollOutItems= 0
    /**
     * Page to request next. It advances only after a non-empty response, so a failed or empty page
     * is asked for again with the same number.
     */
    var pageNo = 1
    var assignedplace: AssignedPlace2? = null
    class Filter2{
        var district:District?=null
        var a = "hello"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_farmer_list,container,false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val close = view.findViewById<ImageView>(R.id.close)
        // Created before the assigned-place block, which reads its districts.
        dropDownUtil = DropDownUtil(activity as Context)
        close.setOnClickListener {
            dismiss()
        }

        val verified = arguments?.getInt("verified")

        // The chain runs only when the fragment has an activity and the stored value is non-null.
        activity?.let {
            SharedPref.getString(it,"assignedPlace")
        }?.let { assignedData ->
            assignedplace = Gson().fromJson(assignedData, AssignedPlace2::class.java)
            if (assignedplace?.isHeadOffice == true) {
                val districts = dropDownUtil.districts
                // Clears blocks on the district objects that dropDownUtil returns.
                districts.forEach {
                    it.blocks = null
                }
                assignedplace?.districts = districts
            } else {
                // Keep only the district assigned to this user
                val districts = ArrayList<District>()
                for (dist in dropDownUtil.districts) {
                    // With no assigned district, every entry is skipped and the user ends up with
                    // an empty district list.
                    val assignedDistrict = assignedplace?.district ?: continue
                    if (dist.id== assignedDistrict.id){
                        districts.add(dist)
                        // Stops at the first id match, so at most one district is kept.
                        break
                    }
                }
                assignedplace?.districts = districts
            }

            // Copies the place's district, districts, blocks, wards and gpus into a fresh filter,
            // with both dates cleared.
            filter = Filter.FarmerFilter().apply {
                if (assignedplace?.district != null) {
                    district = assignedplace!!.district
                } else {
                    district = null
                }
                districts = assignedplace?.districts as ArrayList<District>?
                blocks = assignedplace?.blocks
                wards = assignedplace?.wards
                gpus = assignedplace?.gpus
                startDate = null
                endDate = null
            }
        }
        // The views are looked up before setRecyclerView and downloadFarmerReport because both use
        // these lateinit fields and would throw if they were still unset.
        progressBar = view.findViewById(R.id.progressBar)
        error = view.findViewById(R.id.error)
        farmerList = view.findViewById(R.id.list)
        setRecyclerView()
        downloadFarmerReport()

        super.onViewCreated(view, savedInstanceState)
    }
    private fun setRecyclerView(){
        farmerListAdapter = FarmerListAdapter(farmers,OnFarmerClickImpl())
        linearLayoutManager = LinearLayoutManager(activity as Context)
        farmerList.layoutManager = linearLayoutManager
        farmerList.adapter = farmerListAdapter
        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(farmerList,newState)
                // AbsListView's touch-scroll constant has the same value as RecyclerView's
                // dragging state, so this check matches a finger drag.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling = true
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // childCount counts only the rows currently laid out, which here are the visible
                // ones.
                currentItems = linearLayoutManager.childCount;
                totalItems = linearLayoutManager.itemCount;
                scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition();
                // This fires once the last item is on screen. For example, 10 visible children
                // starting at position 40 of 50 gives 10 + 40 = 50. Clearing isScrolling allows
                // only one request per touch drag until the user drags again, and none while a
                // page is still loading.
                if (isScrolling && !loading && ((currentItems + scrollOutItems) == totalItems)) {
                    isScrolling = false
                    //Do pagination.. i.e. fetch new data
                    downloadFarmerReport()
                }
            }
        }
        farmerList.addOnScrollListener(scrollListener)
    }

    private fun downloadFarmerReport(){
        progressBar.visibility = View.VISIBLE
        loading = true
        // A new service is built from ApiClient on every page request.
        val apiService: ApiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        // Without a stored assignedPlace, filter stays the default FarmerFilter, unscoped by place.
        val call = apiService.fetchFarmerReport(filter,pageNo,1)
        call.enqueue(object : Callback<ArrayList<Farmer>> {
            // Only hides the progress bar and releases the loading flag. Nothing is written to the
            // error view, and the next qualifying drag retries the same page.
            override fun onFailure(call: Call<ArrayList<Farmer>>, t: Throwable) {
                progressBar.visibility = View.GONE
                loading = false
            }

            override fun onResponse(
                call: Call<ArrayList<Farmer>>,
                response: Response<ArrayList<Farmer>>
            ) {
                progressBar.visibility = View.GONE
                loading = false
                // A null or empty body leaves pageNo and the list as they are. After the server
                // runs out of results, each later trigger asks for that same page again.
                if (response.body()!=null&&response.body()!!.isNotEmpty()){
                    pageNo += 1
                    response.body()?.forEach {
                        farmers.add(it)
                    }
                    // Rebinds every row, not just the appended range.
                    farmerListAdapter.notifyDataSetChanged()
                }
            }

        })
    }
    /**
     * Keeps the caller's list by reference and sends taps on a row's call button to onCallClick.
     */
    class FarmerListAdapter(val farmers:ArrayList<Farmer>,var onCallClick: OnCallClick):RecyclerView.Adapter<FarmerListAdapter.FarmerViewHolder>(){
        interface OnCallClick {
            fun onClick(farmer: Farmer)
        }

        interface OnFarmerClick {
            fun onClick(farmer: Farmer)
        }
        lateinit var context:Context
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FarmerViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.listview_row_farmer_report, parent, false)
            // Captured from the parent when a holder is created. Holders are created before they
            // are bound, so bind always receives a set context for Glide.
            context = parent.context
            return FarmerViewHolder(v)
        }

        override fun getItemCount(): Int {
            return farmers.size
        }

        override fun onBindViewHolder(holder: FarmerViewHolder, position: Int) {
            holder.bind(farmers[position],context)
            holder.itemView.setOnClickListener {

            }
            // The listener is set again on every bind, so a recycled row reports the farmer at its
            // current position.
            holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
                onCallClick.onClick(farmers[position])
            }
        }
        class FarmerViewHolder(v:View): RecyclerView.ViewHolder(v){
            private val name = v.findViewById<TextView>(R.id.name)
            private val phoneNumber = v.findViewById<TextView>(R.id.phoneNumber)
            private val face = v.findViewById<ImageView>(R.id.face)
            private val block = v.findViewById<TextView>(R.id.block)
            private val village = v.findViewById<TextView>(R.id.village)
            fun bind(farmer: Farmer,context: Context){
                name.text = "${farmer.firstName} ${farmer.lastName}"
                phoneNumber.text = farmer.phoneNumber
                block.text = farmer.block?.name
                village.text = farmer.ward?.name
                // Both branches below use these options, so the avatar drawable shows while
                // loading and when a load fails.
                val requestOptions = RequestOptions()
                    .centerCrop()
                    .circleCrop() //make image circular
                    .placeholder(R.drawable.farmer_avatar)
                    .error(R.drawable.farmer_avatar)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)

                // With a linked user, the picture is fetched from the portal by the user's
                // profilePicture file name; without one, a bundled drawable is shown.
                if (farmer.user!=null){
                    Glide.with(context)
                        .load("https://portal.example/uploads/profile-picture/${farmer.user?.profilePicture}")
                        .apply(requestOptions)
                        .into(face)
                }else{
                    Glide.with(context)
                        .load(R.drawable.farmer)
                        .apply(requestOptions)
                        .into(face)
                }
            }
        }
    }
    /**
     * An inner class so it can reach the fragment's activity and startActivity. It passes the
     * farmer to FarmDetailActivity as Gson JSON under the "farmer" extra.
     */
    inner class OnFarmerClickImpl : FarmerListAdapter.OnCallClick {
        override fun onClick(farmer: Farmer) {
            val intent = Intent(activity as Context,FarmDetailActivity::class.java)
            intent.putExtra("farmer",Gson().toJson(farmer))
            startActivity(intent)
        }
    }
}
