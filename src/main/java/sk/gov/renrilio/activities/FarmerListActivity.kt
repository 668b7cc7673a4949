/*
 * Shows a scrolling list of farmers from ApiService, loaded either page by page or filtered by one
 * level of a district, block, GPU and ward hierarchy picked through popup menus. onCreate reads an
 * AssignedPlace saved as JSON in SharedPref. With none, it loads page 1; otherwise defaultFilter
 * presets the buttons and selections from it and filters by its most specific level. Both network
 * paths end in handleResponse, which uses the shared isFilter flag to replace or append to farmers
 * and advances pageNo. The scroll listener asks for the next page at the end of the list, except
 * while a filtered result is shown, and each popup pick stores the selection and wires the popup
 * for the level below.
 */
package sk.gov.renrilio.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.NonNull
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.adapter.FarmerListAdapter
import sk.gov.renrilio.entities.AssignedPlace
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.fragments.FarmerSearchFragment
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class FarmerListActivity : AppCompatActivity() {
    lateinit var farmerList: RecyclerView
    lateinit var search: TextView
    lateinit var farmerListAdapter: FarmerListAdapter
    lateinit var progressBar: ProgressBar
    lateinit var error: TextView
    lateinit var qrScan: ImageView

    /**
     * Rows for the adapter; handleResponse clears or appends to this list object and never
     * reassigns it.
     */
    var farmers: java.util.ArrayList<Farmer> = java.util.ArrayList()
    /**
     * Next page for getFarmers. handleResponse raises it by one after each non-empty body,
     * filtered or not, so with pages 1 and 2 loaded it reads 3.
     */
    var pageNo = 1

    lateinit var linearLayoutManager: LinearLayoutManager
    /**
     * Set by a touch drag in onScrollStateChanged and cleared just before a page fetch.
     */
    var isScrolling = false
    /**
     * Snapshots taken in onScrolled: visible row count, total item count and first visible
     * position.
     */
    var currentItems = 0;
    var totalItems = 0;
    var scrollOutItems = 0;
    /**
     * True when the last completed response came from filter and false after a paged one. It
     * blocks scroll paging and makes handleResponse replace rows instead of appending them.
     */
    var isFilter = false


    /**
     * Current pick at each level; each setter looks the id up inside the level above, so they must
     * be set top-down.
     */
    var selectedDistrict: District? = null
    var selectedBlock: Block? = null
    var selectedGpu: GPU? = null
    var selectedWard: Ward? = null

    lateinit var btnDistrict: TextView
    lateinit var btnBlock: TextView
    lateinit var btnGpu: TextView
    lateinit var btnWard: TextView
    lateinit var dropDownUtil: DropDownUtil

    /**
     * A null value sends onCreate down the unfiltered paging path.
     */
    var assignedplace: AssignedPlace? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_farmer_list)
        var ctx = this
        assignedplace =  Gson().fromJson(
            SharedPref.getString(ctx, "assignedPlace"),
            AssignedPlace::class.java
        );
        dropDownUtil = DropDownUtil(ctx)
        progressBar = findViewById(R.id.progressBar)
        error = findViewById(R.id.error)
        qrScan = findViewById(R.id.qrScan)
        farmerList = findViewById(R.id.list)
        search = findViewById(R.id.search)

        btnWard = findViewById(R.id.btnWard)
        btnGpu = findViewById(R.id.btnGpu)
        btnBlock = findViewById(R.id.btnBlock)
        btnDistrict = findViewById(R.id.btnDistrict)
        configureSearch()
        setRecyclerView()
        // With a saved place, the list is loaded only by defaultFilter's filter call, which runs
        // only if at least one level id in it is non-zero; otherwise the list stays empty until a
        // popup pick.
        if(assignedplace == null){
            fetchFarmers()
        }
        // Needs dropDownUtil and the four level buttons found above, since it sets their text and
        // click listeners.
        defaultFilter()




        qrScan.setOnClickListener {
            startActivity(Intent(ctx, CustomQRcodeActivity::class.java))
        }

        findViewById<ImageView>(R.id.back).setOnClickListener {
            ctx.finish()
        }

    }

    /**
     * Walks the saved place from district down to ward. A level that is set fixes its selection
     * and button text. A missing level gets a popup built from the selection above it, or
     * placeholder text if there is none.
     */
    private fun defaultFilter() {
        var filterCriteria = FilterCriteria()
        Log.v("tag", "assigned "+ Gson().toJson(assignedplace));
        // Zero in FilterCriteria means unset, so only levels present in the saved place get a
        // non-zero id here.
        if (assignedplace?.district != null) {
            filterCriteria.districtId = assignedplace!!.district.id
            setSelectedDistrict(assignedplace!!.district.id)
            btnDistrict.text = assignedplace!!.district?.name
        }else{
            configureDistrictPopup(dropDownUtil.districts)
        }

        if (assignedplace?.block != null) {
            filterCriteria.blockId = assignedplace!!.block.id
            setSelectedBlock(assignedplace!!.block.id)
            btnBlock.text = assignedplace!!.block?.name
        }else{
            // selectedDistrict can still be null here when the saved place has no district or its
            // id is not among dropDownUtil.districts.
            if(selectedDistrict != null){
                selectedDistrict?.blocks?.let { configureBlockPopup(it) }
            }else{
                btnBlock.text = "select block"
            }
        }

        if (assignedplace?.gpu != null) {
            filterCriteria.gpuId = assignedplace!!.gpu.id
            setSelectedGPU(assignedplace!!.gpu.id)
            btnGpu.text = assignedplace!!.gpu?.name
        }else{
            if(selectedBlock != null){
                selectedBlock?.gpus?.let { configureGpuPopup(it) }
            }else{
                btnGpu.text = "Select GPU"
            }
        }

        // Unlike the levels above, the ward popup uses the saved place's own wards list, not
        // selectedGpu's.
        if (assignedplace?.selectedWard != null) {
            filterCriteria.wardId = assignedplace!!.selectedWard.id
            setSelectedWard(assignedplace!!.selectedWard.id)
            btnWard.text = assignedplace!!.selectedWard.name
        }else{
            if(assignedplace?.wards != null){
                configureWardPopup(assignedplace!!.wards)
            }else{
                btnWard.text = "Select Ward"
            }
        }

        // Only the most specific set level is sent. Example: a saved district 3 and block 7 with
        // no GPU or ward leave gpuId and wardId at 0, so a fresh criteria holding only blockId 7
        // goes to filter.
        if(filterCriteria.wardId != 0){
            var filterCriteria = FilterCriteria()
            filterCriteria.wardId = assignedplace!!.selectedWard.id
            filter(filterCriteria)
        }else if(filterCriteria.gpuId != 0){
            var filterCriteria = FilterCriteria()
            filterCriteria.gpuId = assignedplace!!.gpu.id
            filter(filterCriteria)
        }else if(filterCriteria.blockId != 0){
            var filterCriteria = FilterCriteria()
            filterCriteria.blockId = assignedplace!!.block.id
            filter(filterCriteria)
        }else if(filterCriteria.districtId != 0){
            var filterCriteria = FilterCriteria()
            filterCriteria.districtId = assignedplace!!.district.id
            filter(filterCriteria)
        }
    }

    /**
     * Tapping the search field opens FarmerSearchFragment with an empty tag.
     */
    private fun configureSearch() {
        var ctx = this
        search.setOnClickListener {
            FarmerSearchFragment().show(ctx.supportFragmentManager, "")
        }

    }

    private fun setRecyclerView() {
        farmerListAdapter = FarmerListAdapter(farmers, OnFarmerClickImpl())
        linearLayoutManager = LinearLayoutManager(this)
        farmerList.layoutManager = linearLayoutManager
        farmerList.adapter = farmerListAdapter
        farmerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(
                @NonNull recyclerView: RecyclerView,
                newState: Int
            ) {
                super.onScrollStateChanged(farmerList, newState)
                // Only the touch-scroll state sets isScrolling, so the user must drag before the
                // end-of-list check in onScrolled can fetch.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling = true
                }
            }

            override fun onScrolled(@NonNull recyclerView: RecyclerView, dx: Int, dy: Int) {
                currentItems = linearLayoutManager.childCount
                totalItems = linearLayoutManager.itemCount
                scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()
                // Load the next page only when the last item is on screen: with 10 rows visible,
                // first visible position 40 and 50 items, 10 + 40 == 50 triggers a fetch. Clearing
                // isScrolling first allows one fetch per drag. A filtered list is whole, as
                // filterFarmer has no pages, so it fetches no unfiltered page.
                if (isScrolling && !isFilter && currentItems + scrollOutItems == totalItems) {
                    isScrolling = false
                    fetchFarmers()
                }
            }
        })
    }

    /**
     * Requests the current pageNo unfiltered. pageNo is not changed on failure, so a failed page
     * is asked for again on the next drag to the end.
     */
    private fun fetchFarmers() {
        error.visibility = View.GONE
        val apiService = ApiClient.getClient(this)!!.create(
            ApiService::class.java
        )
        val call = apiService.getFarmers(pageNo)
        call.enqueue(object : Callback<ArrayList<Farmer>?> {
            override fun onFailure(call: Call<ArrayList<Farmer>?>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                // With no rows yet the error text replaces the empty list; with rows loaded only a
                // toast appears and the rows stay.
                if (farmers.isEmpty()){
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                }else{
                    Toast.makeText(this@FarmerListActivity, "Unable to load more data", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onResponse(
                call: Call<ArrayList<Farmer>?>?,
                response: Response<ArrayList<Farmer>?>?
            ) {
                progressBar.visibility = View.GONE
                // Cleared before handleResponse so a paged body is appended and scroll paging
                // works again. A null body, as Retrofit gives for an error status, is handled like
                // an empty one.
                isFilter = false
                handleResponse(response?.body())
            }

        })
    }

    /**
     * A non-empty body replaces the list after a filter call (isFilter true) and appends to it
     * after a paged call. pageNo advances after every non-empty body, filtered or not. An empty
     * page after loaded ones keeps the list; an empty filter result shows "Result not found".
     */
    private fun handleResponse(farmersFromServer: java.util.ArrayList<Farmer>?) {
        if (farmersFromServer != null && !farmersFromServer.isEmpty()) {
            farmerList.visibility = View.VISIBLE
            error.visibility = View.GONE
            // An empty body skips this, so pageNo stays put: with pages 1 and 2 loaded and page 3
            // empty it stays 3, and the next drag to the end asks for page 3 again.
            pageNo++

            if(isFilter)
                farmers.clear()

            for (farmer:Farmer in farmersFromServer){
                farmers.add(farmer)
            }

            farmerListAdapter.notifyDataSetChanged()
        } else if (isFilter || farmers.isEmpty()) {
            farmerList.visibility = View.GONE
            error.visibility = View.VISIBLE
            error.text = "Result not found"
            if (farmers.isEmpty())
                error.visibility = View.VISIBLE
        }
    }



    /**
     * Hands the tapped farmer to FarmDetailActivity as a JSON string under the "farmer" extra.
     */
    inner class OnFarmerClickImpl : FarmerListAdapter.OnCallClick {
        override fun onClick(farmer: Farmer) {
            val intent = Intent(this@FarmerListActivity, FarmDetailActivity::class.java)
            intent.putExtra("farmer", Gson().toJson(farmer))
            startActivity(intent)
        }
    }

    /**
     * Menu item ids are the district ids, so the click handler reads the chosen id back from
     * item.itemId. The menu is rebuilt from the same list on each tap.
     */
    private fun configureDistrictPopup(districts: List<District>) {
        var ctx = this
        btnDistrict.setOnClickListener { view ->
            var popup = PopupMenu(ctx, view)
            for (district in districts){
                popup.menu.add(1, district.id, 1, district.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                ctx.setSelectedDistrict(item.itemId);
                var filterCriteria = FilterCriteria()
                filterCriteria.districtId = item.itemId
                filter(filterCriteria)
                btnDistrict.text = item.title
                // find blocks that are associated with district
                selectedDistrict?.blocks?.let { configureBlockPopup(it) }
                true
            }
        }
    }

    /**
     * Same pattern as the district popup: item ids are block ids, and a pick filters by blockId
     * alone and rewires the GPU popup from the chosen block.
     */
    private fun configureBlockPopup(blocks : ArrayList<Block>) {
        btnBlock.visibility = View.VISIBLE
        var ctx = this
        btnBlock.setOnClickListener { view ->
            var popup = PopupMenu(ctx, view)
            for (block in blocks){
                popup.menu.add(1, block.id, 1, block.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->

                ctx.setSelectedBlock(item.itemId);
                var filterCriteria = FilterCriteria()
                filterCriteria.blockId = item.itemId
                filter(filterCriteria)
                btnBlock.text = item.title
                // find GPUs that are associated with block
                selectedBlock?.gpus?.let { configureGpuPopup(it) }

                true
            }
        }
    }

    /**
     * GPU ids become item ids; a pick sets the button text, filters by gpuId alone and rewires the
     * ward popup from the chosen GPU's wards.
     */
    private fun configureGpuPopup(gpus: ArrayList<GPU>) {
        btnGpu.visibility = View.VISIBLE
        var ctx = this
        btnGpu.setOnClickListener { view ->
            var popup = PopupMenu(ctx, view)
            for (gpu in gpus){
                popup.menu.add(1, gpu.id, 1, gpu.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                ctx.setSelectedGPU(item.itemId);
                btnGpu.text = item.title
                var filterCriteria = FilterCriteria()
                filterCriteria.gpuId = item.itemId
                filter(filterCriteria)
                // find wards that are associated with GPU
                selectedGpu?.wards?.let { configureWardPopup(it) }

                true
            }
        }
    }

    /**
     * Last level: a pick sets selectedWard and button text and filters by wardId alone; nothing
     * below it is wired.
     */
    private fun configureWardPopup(wards: ArrayList<Ward>) {
        var ctx = this
        btnWard.setOnClickListener { view ->
            var popup = PopupMenu(ctx, view)
            for (ward in wards){
                popup.menu.add(1, ward.id, 1, ward.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                ctx.setSelectedWard(item.itemId);
                btnWard.text = item.title
                var filterCriteria = FilterCriteria()
                filterCriteria.wardId = item.itemId
                filter(filterCriteria)
                true
            }
        }
    }

    /**
     * Linear search by id; if no district matches, selectedDistrict keeps its previous value
     * rather than being cleared.
     */
    private fun setSelectedDistrict(districtId: Int) {
        val districts = dropDownUtil.districts
        for (district in districts) {
            if (district.id == districtId) {
                this.selectedDistrict = district
                break;
            }
        }
    }

    /**
     * Searches only selectedDistrict's blocks, so it requires selectedDistrict and its blocks to
     * be non-null and setSelectedDistrict to run first. An unknown id leaves selectedBlock
     * unchanged.
     */
    private fun setSelectedBlock(blockId: Int) {
        for (block in selectedDistrict?.blocks!!) {
            if (block.id == blockId) {
                this.selectedBlock = block
                break;
            }
        }
    }

    /**
     * Searches only selectedBlock's GPUs, so it requires selectedBlock and its gpus to be
     * non-null. An unknown id leaves selectedGpu unchanged.
     */
    private fun setSelectedGPU(gpuId: Int) {
        for (gpu in selectedBlock?.gpus!!) {
            if (gpu.id == gpuId) {
                this.selectedGpu = gpu
                break;
            }
        }
    }

    private fun setSelectedWard(wardId: Int) {
        // Requires selectedGpu and its wards to be non-null.
        for (ward in selectedGpu?.wards!!) {
            if (ward.id == wardId) {
                this.selectedWard = ward
                break;
            }
        }
    }
    /**
     * Each field is a level id, with 0 meaning unset; defaultFilter and every popup send an
     * instance with exactly one field set.
     */
    class FilterCriteria {
        var districtId = 0
        var blockId = 0
        var gpuId = 0
        var wardId = 0
    }
    /**
     * Shows the spinner and sends the criteria. Failure only toasts and leaves isFilter, the rows
     * and pageNo as they were. Success sets isFilter, so handleResponse replaces the rows and
     * onScrolled stops paging.
     */
    private fun filter(filterCriteria: FilterCriteria) {
        error.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(this)!!.create(
            ApiService::class.java
        )
        val call = apiService.filterFarmer(filterCriteria)
        call.enqueue(object : Callback<ArrayList<Farmer>?> {
            override fun onFailure(call: Call<ArrayList<Farmer>?>?, t: Throwable?) {
                progressBar.visibility = View.GONE
                Toast.makeText(this@FarmerListActivity, "Unable to fetch data", Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                call: Call<ArrayList<Farmer>?>?,
                response: Response<ArrayList<Farmer>?>?
            ) {
                progressBar.visibility = View.GONE
                isFilter = true
                handleResponse(response?.body())
            }
        })
    }

}
