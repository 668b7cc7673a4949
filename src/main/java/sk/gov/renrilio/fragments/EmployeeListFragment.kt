/*
 * Shows a paged list of employees narrowed by district, block, GPU or ward. On view creation it
 * reads a saved assigned place from shared preferences as JSON, presets the levels it names, wires
 * pick-lists for the other levels and sends one filter request. filter() restarts at page 1 and
 * stores the criteria; scrolling to the end calls fetchEmployees(), which asks for the next page
 * with those criteria. Both request paths end in handleResponse, where isFilter decides whether
 * results replace or extend the list. The selected district, block, GPU and ward must be set in
 * that order, because each lookup searches the children of the level above; tapping an employee's
 * call button opens their profile.
 */
package sk.gov.renrilio.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsavex.mla.util.SharedPref
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.gson.Gson

import java.io.Serializable

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.R
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.entities.AssignedPlace
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

class EmployeeListFragment : Fragment() {
    /**
     * The adapter holds this same list instance, so it only shows changes here after
     * notifyDataSetChanged; the field is never reassigned.
     */
    var employees = ArrayList<Employee>()
    lateinit var employeeListAdapter: EmployeeListAdapter
    /**
     * The next page to request. filter() resets it to 1 and each non-empty response adds one, so
     * after the first filter result load-more asks for page 2.
     */
    var pageNo = 1
    /** The filter last sent; load-more asks for its next page. */
    var filterCriteria: FilterCriteria? = null
    lateinit var progressBar: ProgressBar
    lateinit var error: TextView
    lateinit var employeeList: RecyclerView
    /**
     * Set when a touch scroll starts and cleared when load-more fires, so one drag to the end
     * starts at most one request.
     */
    var isScrolling = false;
    var currentItems = 0;
    var totalItems = 0;
    var scrollOutItems = 0;
    /**
     * Set to true by filter() responses so the next result replaces the list. Set to false by
     * fetchEmployees() responses so the result is appended.
     */
    var isFilter = false;
    /**
     * Parsed in onViewCreated from the "assignedPlace" preference; when it is null the "Select
     * District" message is shown and defaultFilter sends no request, because every id stays 0.
     */
    var assignedplace: AssignedPlace? = null

    lateinit var btnWard: TextView
    lateinit var btnGpu: TextView
    lateinit var btnBlock: TextView
    lateinit var btnDistrict: TextView

    /**
     * Set through setSelectedDistrict, setSelectedBlock, setSelectedGPU and setSelectedWard, each
     * resolving an id against the children of the level above.
     */
    var selectedWard: Ward? = null
    var selectedGpu: GPU? = null
    var selectedBlock: Block? = null
    var selectedDistrict: District? = null
    /**
     * Kept as a field so the scroll listener can read the visible and total item counts.
     */
    lateinit var linearLayoutManager: LinearLayoutManager
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.activity_employee_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        assignedplace = Gson().fromJson(
            activity?.let { SharedPref.getString(it, "assignedPlace") },
            AssignedPlace::class.java
        )
        // Must exist before defaultFilter(), which reads its district list and resolves the preset
        // district through it.
        dropDownUtil = DropDownUtil(activity as Context)
        progressBar = view.findViewById(R.id.progressBar)
        error = view.findViewById(R.id.error)
        employeeList = view.findViewById(R.id.list)

        btnWard = view.findViewById(R.id.btnWard)
        btnGpu = view.findViewById(R.id.btnGpu)
        btnBlock = view.findViewById(R.id.btnBlock)
        btnDistrict = view.findViewById(R.id.btnDistrict)
        configureSearch()
        // Must run before defaultFilter(), because a filter response calls handleResponse, which
        // uses employeeListAdapter.
        setRecyclerView()
        if (assignedplace == null) {
            progressBar.visibility = View.GONE
            error.visibility = View.VISIBLE
            error.text = "Select District to View Result"
        }

        defaultFilter()
    }

    /**
     * Walks the levels from district down to ward. A preset level records its id, resolves the
     * selected object and shows its name. An unset level gets a pick-list only if the level above
     * was resolved. Order matters, because setSelectedBlock needs selectedDistrict and so on. Only
     * the narrowest preset id is sent: a district 3 and block 7 with no GPU gives fc {3, 7, 0, 0}
     * and one request with blockId 7.
     */
    private fun defaultFilter() {
        val fc = FilterCriteria()
        if (assignedplace?.district != null) {
            fc.districtId = assignedplace!!.district.id
            setSelectedDistrict(assignedplace!!.district.id)
            btnDistrict.text = assignedplace?.district?.name
        } else {
            // With no preset district, the full district list from dropDownUtil is offered.
            configureDistrictPopup(dropDownUtil.districts)
        }
        if (assignedplace?.block != null) {
            fc.blockId = assignedplace!!.block.id
            setSelectedBlock(assignedplace!!.block.id)
            btnBlock.text = assignedplace?.block?.name
        } else {
            if (selectedDistrict != null) {
                selectedDistrict!!.blocks?.let { configureBlockPopup(it) }
            } else {
                btnBlock.text = "select block"
            }
        }
        if (assignedplace?.gpu != null) {
            fc.gpuId = assignedplace!!.gpu.id
            setSelectedGPU(assignedplace!!.gpu.id)
            btnGpu.text = assignedplace?.gpu!!.name
        } else {
            if (selectedBlock != null) {
                selectedBlock?.gpus?.let { configureGpuPopup(it) }
            } else {
                btnGpu.text = "Select GPU"
            }
        }

        if (assignedplace?.selectedWard != null) {
            fc.wardId = assignedplace!!.selectedWard.id
            setSelectedWard(assignedplace!!.selectedWard.id)
            btnWard.text = assignedplace?.selectedWard!!.name
        } else {
            // Unlike the other levels, the ward pick-list comes from the assigned place's own ward
            // list, not from selectedGpu.
            if (assignedplace?.wards != null) {
                if (assignedplace != null) {
                    assignedplace!!.wards?.let { configureWardPopup(it) }
                }
            } else {
                btnWard.text = "Select Ward"
            }
        }
        // The ward is checked first, so the most specific nonzero id wins. When all four are 0,
        // nothing is requested.
        if (fc.wardId != 0) {
            filter(FilterCriteria().apply { wardId = fc.wardId })
        } else if (fc.gpuId != 0) {
            filter(FilterCriteria().apply { gpuId = fc.gpuId })
        } else if (fc.blockId != 0) {
            filter(FilterCriteria().apply { blockId = fc.blockId })
        } else if (fc.districtId != 0) {
            filter(FilterCriteria().apply { districtId = fc.districtId })
        }
    }

    /**
     * Builds the adapter over the shared employees list and adds the listener that triggers
     * paging.
     */
    private fun setRecyclerView() {
        employeeListAdapter =
            EmployeeListAdapter(employees, OnEmployeeClickImpl())
        linearLayoutManager = LinearLayoutManager(activity as Context)
        employeeList.layoutManager = linearLayoutManager
        employeeList.adapter = employeeListAdapter
        employeeList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(employeeList, newState)
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    isScrolling = true;
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // The child count is the number of item views currently laid out, and the first
                // visible position is how many items have scrolled off the top.
                currentItems = linearLayoutManager.getChildCount();
                totalItems = linearLayoutManager.getItemCount();
                scrollOutItems = linearLayoutManager.findFirstVisibleItemPosition()
                // Load more once the user has scrolled to the end of the list
                if (isScrolling && (currentItems + scrollOutItems == totalItems)) {
                    isScrolling = false;
                    fetchEmployees();
                }

            }
        })
    }

    /**
     * Requests the current pageNo with the stored filterCriteria. On failure the error text
     * appears only when nothing is listed yet, so rows already shown stay put.
     */
    private fun fetchEmployees() {
        error.visibility = View.GONE
        val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        val call = apiService.filterEmployee(filterCriteria, pageNo.toString())
        call.enqueue(object : Callback<ArrayList<Employee>> {
            override fun onFailure(call: Call<ArrayList<Employee>>, t: Throwable) {
                progressBar.visibility = View.GONE
                if (employees.isEmpty()) {
                    error.visibility = View.VISIBLE
                    error.text = "Unable to load data"
                }
            }

            override fun onResponse(
                call: Call<ArrayList<Employee>>?,
                response: Response<ArrayList<Employee>>?
            ) {
                progressBar.visibility = View.GONE
                // Marks this as a next-page result, so handleResponse appends it.
                isFilter = false
                handleResponse(response?.body())
            }

        })
    }

    /**
     * Example: a filter returns 10 employees, the list becomes those 10 and pageNo becomes 2. A
     * next page of 10 gives 20 rows and pageNo 3. An empty next page changes nothing.
     */
    private fun handleResponse(employeeFromServer: ArrayList<Employee>?) {
        // A null or empty filter result hides the list but keeps the current contents of
        // employees. An empty next page only ends paging.
        if (employeeFromServer == null || employeeFromServer.isEmpty()) {
            // Next-page results return here before any visibility change, so the list stays
            // visible at its end.
            if (!isFilter) return
            employeeList.visibility = View.GONE
            error.visibility = View.VISIBLE
            error.text = "Result not found"
            if (employees.isEmpty()) {
                error.visibility = View.VISIBLE
            }
            return
        } else {
            employeeList.visibility = View.VISIBLE
            error.visibility = View.GONE
        }
        // Only non-empty results advance the page, so an empty page is asked for again on the next
        // scroll to the end.
        pageNo++
        if (isFilter) {
            employees.clear()
        }
        for (employee in employeeFromServer) {
            employees.add(employee)
        }
        employeeListAdapter.notifyDataSetChanged()
    }

    /**
     * Each call replaces the button's click listener. A menu item's id is the district id, so
     * itemId is used directly as the filter value. Picking one resolves selectedDistrict, filters
     * by district alone, updates the label and rebuilds the block pick-list from the chosen
     * district's blocks.
     */
    private fun configureDistrictPopup(districts: List<District>) {
        btnDistrict.setOnClickListener { view ->
            val popup = PopupMenu(activity as Context, view)
            for (district in districts) {
                popup.menu.add(1, district.id, 1, district.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                setSelectedDistrict(item.itemId)
                val filterCriteria = FilterCriteria()
                filterCriteria.districtId = item.itemId
                filter(filterCriteria)
                btnDistrict.text = item.title
                selectedDistrict?.blocks?.let { configureBlockPopup(it) }
                true
            }
        }
    }

    /**
     * Makes the block button visible. A pick filters by block alone, then rebuilds the GPU
     * pick-list from the chosen block.
     */
    private fun configureBlockPopup(block: ArrayList<Block>) {
        btnBlock.visibility = View.VISIBLE
        btnBlock.setOnClickListener { view ->
            val popup = PopupMenu(activity as Context, view)
            for (districtBlock in block) {
                popup.menu.add(1, districtBlock.id, 1, districtBlock.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                setSelectedBlock(item.itemId)
                val filterCriteria = FilterCriteria()
                filterCriteria.blockId = item.itemId
                filter(filterCriteria)
                btnBlock.text = item.title
                // Runs after setSelectedBlock, so it uses the block just picked.
                selectedBlock?.gpus?.let { configureGpuPopup(it) }
                true
            }
        }
    }

    /**
     * Makes the GPU button visible. A pick filters by GPU alone, then rebuilds the ward pick-list
     * from the chosen GPU's wards.
     */
    private fun configureGpuPopup(gpu: ArrayList<GPU>) {
        btnGpu.visibility = View.VISIBLE
        btnGpu.setOnClickListener { view ->
            val popup = PopupMenu(activity as Context, view)
            for (singleGpu in gpu) {
                popup.menu.add(1, singleGpu.id, 1, singleGpu.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                setSelectedGPU(item.itemId)
                btnGpu.text = item.title
                val filterCriteria = FilterCriteria()
                filterCriteria.gpuId = item.itemId
                filter(filterCriteria)
                selectedGpu?.wards?.let { configureWardPopup(it) }
                true
            }
        }
    }

    /**
     * A ward pick resolves selectedWard through selectedGpu and filters by ward alone. This method
     * does not change the button's visibility.
     */
    private fun configureWardPopup(ward: ArrayList<Ward>) {
        btnWard.setOnClickListener { view ->
            val popup = PopupMenu(activity as Context, view)
            for (w in ward) {
                popup.menu.add(1, w.id, 1, w.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                setSelectedWard(item.itemId)
                btnWard.text = item.title
                val filterCriteria = FilterCriteria()
                filterCriteria.wardId = item.itemId
                filter(filterCriteria)
                true
            }
        }
    }

    /**
     * Supplies the district list; each district carries its blocks, each block its GPUs and each
     * GPU its wards.
     */
    lateinit var dropDownUtil: DropDownUtil
    /**
     * Linear search by id. If no district matches, the previous selection is left unchanged.
     */
    private fun setSelectedDistrict(districtId: Int) {
        for (district in dropDownUtil.districts) {
            if (district.id == districtId) {
                selectedDistrict = district
                break
            }
        }
    }


    /**
     * Requires selectedDistrict and its blocks to be non-null; otherwise the !! throws a
     * NullPointerException.
     */
    private fun setSelectedBlock(blockId: Int) {
        for (block in selectedDistrict!!.blocks!!) {
            if (block.id == blockId) {
                selectedBlock = block
                break
            }
        }
    }

    /**
     * Requires selectedBlock and its GPUs to be non-null, the same way.
     */
    private fun setSelectedGPU(gpuId: Int) {
        for (gpu in selectedBlock!!.gpus!!) {
            if (gpu.id == gpuId) {
                selectedGpu = gpu
                break
            }
        }
    }

    /**
     * Requires selectedGpu and its wards to be non-null.
     */
    private fun setSelectedWard(wardId: Int) {
        for (ward in selectedGpu!!.wards!!) {
            if (ward.id == wardId) {
                selectedWard = ward
                break
            }
        }
    }


    /**
     * Starts a new result set: pageNo goes back to 1 and the criteria are stored for later pages.
     * The request always asks for page "1", and the response sets isFilter so the list is
     * replaced.
     */
    private fun filter(filterCriteria: FilterCriteria) {
        error.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        pageNo = 1
        this.filterCriteria = filterCriteria
        val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        val call = apiService.filterEmployee(filterCriteria, "1")
        call.enqueue(object : Callback<ArrayList<Employee>> {
            override fun onFailure(call: Call<ArrayList<Employee>>?, t: Throwable?) {
                // Once the fragment is detached, activity is null and the cast for the toast would
                // throw, so the callback stops here.
                if (!isAdded) return
                progressBar.visibility = View.GONE
                Toast.makeText(activity as Context, "Unable to fetch data", Toast.LENGTH_SHORT)
                    .show()
            }

            override fun onResponse(
                call: Call<ArrayList<Employee>>?,
                response: Response<ArrayList<Employee>>?
            ) {
                progressBar.visibility = View.GONE
                isFilter = true
                handleResponse(response?.body())
            }

        })
    }

    private fun configureSearch() {
    }

    /**
     * Zero means a level is not set. Every caller sets exactly one field, so a request narrows by
     * a single level.
     */
    class FilterCriteria {

        var districtId: Int = 0
        var blockId: Int = 0
        var gpuId: Int = 0
        var wardId: Int = 0
    }

    /**
     * Renders the shared employees list. The context is taken from the parent in
     * onCreateViewHolder, which runs before any bind, and is passed to Glide in bind.
     */
    class EmployeeListAdapter(val employees: ArrayList<Employee>, var onCallClick: OnCallClick) :
        RecyclerView.Adapter<EmployeeListAdapter.SearchPersonViewHolder>() {
        lateinit var context: Context

        interface OnEmployeeClick {
            fun onClick(employee: Employee)
        }

        interface OnCallClick {
            fun onClick(employee: Employee)
        }

        class SearchPersonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            private val name: TextView = view.findViewById(R.id.name)
            private val phoneNumber: TextView = view.findViewById(R.id.phoneNumber)
            private val designation: TextView = view.findViewById(R.id.designation)
            private val face: ImageView = view.findViewById(R.id.face)

            /**
             * Loads the face with center and circle crop through Glide; the employee drawable
             * shows while loading and on error.
             */
            fun bind(employee: Employee, context: Context) {
                name.text = employee.name
                phoneNumber.text = employee.phoneNumber
                designation.text = employee.designation.name
                val options = RequestOptions()
                    .centerCrop()
                    .circleCrop()
                    .placeholder(R.drawable.employee)
                    .error(R.drawable.employee)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .priority(Priority.HIGH)
                Glide.with(context).load("www.google.com").apply(options).into(face)
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchPersonViewHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(
                    R.layout.listview_row_employee,
                    parent,
                    false
                )
            this.context = parent.context;
            return SearchPersonViewHolder(itemView!!)
        }

        override fun getItemCount() = employees.size

        /**
         * The call button forwards the employee at the bound position to onCallClick.
         */
        override fun onBindViewHolder(holder: SearchPersonViewHolder, position: Int) {
            holder.bind(employees[position], context)
            holder.itemView.setOnClickListener {
            }
            holder.itemView.findViewById<View>(R.id.call).setOnClickListener {
                onCallClick.onClick(employees[position])
            }
        }
    }

    /**
     * An inner class, so it can reach the fragment's activity and startActivity. The user id goes
     * under "eid" as a Serializable and is null when the employee has no user.
     */
    inner class OnEmployeeClickImpl : EmployeeListAdapter.OnCallClick {
        override fun onClick(employee: Employee) {
            val intent = Intent(activity as Context, ViewEmployeeProfileActivity::class.java)
            intent.putExtra("eid", employee.user?.id as Serializable?)
            startActivity(intent)
        }

    }
}
