/*
 * Shows a dialog where the signed-in user gives an employee a role and a set of places (district,
 * blocks, GPUs, wards), then posts that assignment to the server. The employee arrives as JSON in
 * the "employee" argument, and the user's own assigned place is read from shared preferences under
 * "assignedPlace". That place decides which levels are fixed and which can still be picked.
 * Picking a role clears the lists and calls setData2, which fills the selected and available lists
 * from the user's place and wires the add popups; each add popup narrows the next level's choices
 * from the current selections. Submit checks the selection the role needs and hands an
 * AssignedPlace2 to createRole, which reports success through the listener held in the companion.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.Employee
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.network.ApiClient
import sk.gov.renrilio.network.ApiService
import sk.gov.renrilio.util.DropDownUtil

/**
 * Keeps two parallel sets of state: the available lists are what the add popups offer and look
 * picked ids up in, while the selected lists and selectedDistrict are what submit sends.
 */
class EmployeeRole3Fragment : DialogFragment() {
    /**
     * The user's own place, set in onViewCreated only when the preference exists; the role popup
     * handler passes it to setData2.
     */
    lateinit var assignedPlace: AssignedPlace2
    lateinit var district : TextView
    lateinit var dropDownUtil: DropDownUtil
    /**
     * selectedDistrict is what the request carries; availableDistrict is the matching entry from
     * dropDownUtil.districts, with its block tree, found by setSelectedDistrict.
     */
    var selectedDistrict: District ? =null
    var availableDistrict:District ? =null
    var selectedBlocks: ArrayList<Block> = ArrayList()
    var selectedGPUs: ArrayList<GPU> = ArrayList()
    var selectedWards : ArrayList<Ward> = ArrayList()
    var availableBlocks: ArrayList<Block> = arrayListOf()
    var availableGpus: ArrayList<GPU> = arrayListOf()
    var availableWards: ArrayList<Ward> = arrayListOf()
    lateinit var role:TextView
    lateinit var progressBar: ProgressBar
    lateinit var employee: Employee
    lateinit var wardLayer: LinearLayout
    lateinit var gpuLayer: LinearLayout
    lateinit var blockLayer: LinearLayout
    lateinit var districtLayer: LinearLayout
    lateinit var submit: Button
    lateinit var addBlock: Button
    lateinit var addGpu: Button
    lateinit var addWard: Button
    lateinit var blockParent: LinearLayout
    lateinit var gpuParent: LinearLayout
    lateinit var wardParent: LinearLayout
    companion object{
        /**
         * Shared by every instance, so the last listener set wins; it must be set before submit is
         * tapped, since reading an unset lateinit throws.
         */
        lateinit var onRoleAssigned: OnRoleAssignedListener
        fun setOnRoleAssignedListener(listener: OnRoleAssignedListener){
            onRoleAssigned = listener
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The ids looked up in onViewCreated all come from this layout.
        return inflater.inflate(R.layout.fragment_employeerole2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Only employee.id is used later, as the first field of the request.
        employee = Gson().fromJson(activity?.let { arguments?.getString("employee") },Employee::class.java)
        wardLayer = view.findViewById(R.id.wardLayer)
        gpuLayer = view.findViewById(R.id.gpuLayer)
        blockLayer = view.findViewById(R.id.blockLayer)
        districtLayer = view.findViewById(R.id.districtLayer)
        role = view.findViewById(R.id.role)
        // Supplies the districts list that the district popup and setSelectedDistrict read.
        dropDownUtil = DropDownUtil(activity)
        progressBar = view.findViewById(R.id.progressBar)
        district = view.findViewById(R.id.district)
        submit = view.findViewById(R.id.assignRole)
        addBlock = view.findViewById(R.id.addBlock)
        addGpu = view.findViewById(R.id.addGpu)
        addWard = view.findViewById(R.id.addWard)
        blockParent = view.findViewById(R.id.blockParent)
        gpuParent = view.findViewById(R.id.gpuParent)
        wardParent = view.findViewById(R.id.wardParent)

        submit.setOnClickListener {
            if (onRoleAssigned != null) {
                if (selectedDistrict == null) {
                    Toast.makeText(activity, "District not selected", Toast.LENGTH_SHORT)
                        .show()
                }
                // Built before the role checks. An early return below means no request is sent.
                // Copies without their child lists keep each selected place from carrying its
                // whole subtree into the request body; the places the popups read keep theirs.
                val assignedPlace = AssignedPlace2(
                    employee.id,
                    false,
                    selectedDistrict?.copy(blocks = null),
                    null,
                    ArrayList(selectedBlocks.map { it.copy(gpus = null) }),
                    ArrayList(selectedGPUs.map { it.copy(wards = null) }),
                    selectedWards,
                    null,
                    role.text.toString()
                )
                // The role label picks which selection must be non-empty. For example,
                // "ROLE_BLOCK_OFFICER" with no blocks shows "Select Atleast One Block" and sends
                // nothing; "ROLE_APPROVING_AUTHORITY" and any other label pass with no check.
                when (role.text.toString()) {
                    "ROLE_FIELD_OFFICER" -> {
                        if (selectedGPUs.size == 0) {
                            toast("Select Atleast One GPU")
                            return@setOnClickListener
                        }
                    }
                    "ROLE_BLOCK_OFFICER" -> {
                        if (selectedBlocks.size == 0) {
                            toast("Select Atleast One Block")
                            return@setOnClickListener
                        }
                    }
                    "ROLE_DISTRICT_ADMIN" -> {
                        if (selectedDistrict == null) {
                            toast("Select District")
                            return@setOnClickListener
                        }
                    }
                    "ROLE_DATA_ENTRY" -> {
                        if (selectedWards.size == 0) {
                            toast("Select atleast one ward")
                            return@setOnClickListener
                        }
                    }
                    "ROLE_APPROVING_AUTHORITY" -> {
                    }
                }



                // Reached only when the role check above passed.
                createRole(assignedPlace)


            }
        }
        dropDownUtil = DropDownUtil(activity)
        // With no stored place, neither the role popup nor the district popup is wired, so no role
        // can be picked.
        val jsonAssignedPlace = activity?.let { SharedPref.getString(it, "assignedPlace") }
        if (jsonAssignedPlace != null) {

            val gson = Gson()
            assignedPlace = gson.fromJson(jsonAssignedPlace, AssignedPlace2::class.java)


            /**
             * Only head-office employees may
             * pick the district themselves.
             **/
            if (assignedPlace.isHeadOffice == true) {
                configureDistrictPopup()
            }
            /**
             *  check whether authority
             *  has right to create role
             *  with respect to highest authority
             **/
            configureRolePopup(assignedPlace)
        }
        // Called after all views are wired.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Fills the popup with every district from dropDownUtil, using the district id as the menu
     * item id, so a pick can be resolved back by id. After the pick the whole district is selected
     * and all its blocks are offered.
     */
    private fun configureDistrictPopup() {
        district.setOnClickListener {
            val popup = PopupMenu(activity, it)
            dropDownUtil.districts.forEach { dist ->
                popup.menu.add(1, dist.id, 1, dist.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                district.text = item.title
                setSelectedDistrict(item.itemId)
                // The places picked under another district are dropped.
                clearData()
                selectedDistrict = availableDistrict
                // A district whose blocks list is null throws here.
                selectedDistrict!!.blocks!!.forEach { block ->
                    availableBlocks.add(block)
                }
                // Shows addBlock and wires it to offer the blocks just collected.
                configureBlockupPopup()
                true
            }
        }
    }
    private fun toast(message: String){
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Linear search by id. With no match, availableDistrict keeps its earlier value, which may be
     * null.
     */
    private fun setSelectedDistrict(districtId: Int) {
        for(dist in dropDownUtil.districts){
            if(dist.id == districtId){
                this.availableDistrict = dist
                break
            }
        }
    }
    /**
     * Finds the block with this id in availableDistrict's blocks, adds the first match to
     * availableBlocks and shows a row for it. Throws if availableDistrict or its blocks are null,
     * so setSelectedDistrict must run first.
     */
    private fun setAvailableBlock(blockId: Int) {
        for (block in availableDistrict?.blocks!!) {
            if(block.id == blockId){
                availableBlocks.add(block)
                addView(blockParent,block.name)
                break
            }
        }
    }
    /**
     * Scans the GPUs of every block in availableBlocks, so setAvailableBlock must run first. Each
     * match is added with a row, with no break after it.
     */
    private fun setAvailableGpu(gpuId: Int) {
        availableBlocks.forEach { block ->
            block.gpus!!.forEach { gpu ->
                if(gpu.id == gpuId){
                    availableGpus.add(gpu)
                    addView(gpuParent,gpu.name)
                }
            }
        }
    }
    /**
     * Like setAvailableGpu one level down, reading availableGpus, but it adds no row.
     */
    private fun setAvailableWard(wardId: Int) {
        availableGpus.forEach { gpu ->
            gpu.wards!!.forEach { ward ->
                if(ward.id == wardId){
                    availableWards.add(ward)
                }
            }
        }
    }
    /**
     * Inflates one place row with no parent and sets its text to the given name. When the fragment
     * has no activity the row is null.
     */
    private fun addView(parent:LinearLayout, name:String){
        val view: View? = if(activity!=null && activity?.layoutInflater!=null) {
            activity?.layoutInflater?.inflate(R.layout.listview_row_place, null, false)
        }else{
            null
        }
        val heading: TextView? = view?.findViewById(R.id.text)
        heading?.text = name
        parent.addView(view)
    }
    /**
     * Menu item ids 1 to 5 name the depth of the role: 1 district, 2 block, 3 GPU, 4 ward, 5
     * approving authority. The entries offered depend on Constants.SELECTED_ROLE, the user's own
     * role. For example, a ROLE_BLOCK_OFFICER sees ROLE_FIELD_OFFICER (3) and ROLE_DATA_ENTRY (4),
     * and any role not listed gets an empty menu.
     */
    private fun configureRolePopup(assignedPlace: AssignedPlace2) {
        val dist = 1
        val block = 2
        val gpu = 3
        val ward = 4
        val all = 5
        role.setOnClickListener {
            val popup = PopupMenu(activity, role)
            Log.v("selected role",Constants.SELECTED_ROLE)
            when(Constants.SELECTED_ROLE){
                "ROLE_SUPER_ADMIN" -> {
                    popup.menu.add(1, dist, 1, "ROLE_DISTRICT_ADMIN")
                    popup.menu.add(1, block, 1, "ROLE_BLOCK_OFFICER")
                    popup.menu.add(1, gpu, 1, "ROLE_FIELD_OFFICER")
                    popup.menu.add(1, all, 1, "ROLE_APPROVING_AUTHORITY")
                }
                "ROLE_DISTRICT_ADMIN" -> {
                    popup.menu.add(1, block, 1, "ROLE_BLOCK_OFFICER")
                    popup.menu.add(1, gpu, 1, "ROLE_FIELD_OFFICER")
                }
                "ROLE_BLOCK_OFFICER" -> {
                    popup.menu.add(1, gpu, 1, "ROLE_FIELD_OFFICER")
                    popup.menu.add(1, ward, 1, "ROLE_DATA_ENTRY")
                }
                "ROLE_FIELD_OFFICER" -> {
                    popup.menu.add(1, ward, 1, "ROLE_DATA_ENTRY")
                }
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                role.text = item.title
                // Every role pick builds the selected and available lists and their rows anew.
                clearData()
                // Runs after clearData, so the user's places are added to empty lists and rows.
                setData2(assignedPlace)
                // The id sets how many layers show, from the district down. For example, 3 shows
                // the district, block and GPU layers and hides wards; 5 leaves visibility as it
                // was.
                when(item.itemId){
                    dist -> {
                        districtLayer.visibility = View.VISIBLE
                        blockLayer.visibility = View.INVISIBLE
                        gpuLayer.visibility = View.INVISIBLE
                        wardLayer.visibility = View.INVISIBLE
                    }
                    block -> {
                        districtLayer.visibility = View.VISIBLE
                        blockLayer.visibility = View.VISIBLE
                        gpuLayer.visibility = View.INVISIBLE
                        wardLayer.visibility = View.INVISIBLE
                    }
                    gpu -> {
                        districtLayer.visibility = View.VISIBLE
                        blockLayer.visibility = View.VISIBLE
                        gpuLayer.visibility = View.VISIBLE
                        wardLayer.visibility = View.INVISIBLE
                    }
                    ward -> {
                        districtLayer.visibility = View.VISIBLE
                        blockLayer.visibility = View.VISIBLE
                        gpuLayer.visibility = View.VISIBLE
                        wardLayer.visibility = View.VISIBLE
                    }
                }

                true
            }
        }
    }
    /**
     * Empties the selected and available places and their rows.
     */
    private fun clearData() {
        availableBlocks.clear()
        availableGpus.clear()
        availableWards.clear()
        selectedBlocks.clear()
        selectedGPUs.clear()
        selectedWards.clear()
        // selectedDistrict and availableDistrict are left as they were.
        blockParent.removeAllViews()
        gpuParent.removeAllViews()
        wardParent.removeAllViews()
    }

    /**
     * Takes the deepest non-empty level of the user's place in this order: wards, GPUs, blocks,
     * district, then none. Levels the user already holds are fixed and shown, and the popup for
     * the next level down is wired. For example, a user with blocks [B1] and no GPUs or wards gets
     * B1 selected, B1's GPUs offered through addGpu, and no block or ward popup.
     */
    private fun setData2(assignedPlace: AssignedPlace2) {
        // Each branch below shows only the add buttons its configure calls make visible.
        addWard.visibility = View.GONE
        addGpu.visibility = View.GONE
        addBlock.visibility = View.GONE
        // Ward level: every level comes from the user's place, and the ward popup offers only the
        // user's wards.
        if(assignedPlace.wards!=null && assignedPlace.wards?.size!!>0){
            setSelectedDistrict(assignedPlace.district?.id!!)
            assignedPlace.blocks!!.forEach { block ->
                setAvailableBlock(block.id)
                selectedBlocks.add(block)
            }
            assignedPlace.gpus!!.forEach { gpu ->
                setAvailableGpu(gpu.id)
                selectedGPUs.add(gpu)
            }
            assignedPlace.wards!!.forEach { ward ->
                setAvailableWard(ward.id)
            }

            configureWardPopup(assignedPlace.wards!!)
            // These display calls replace selectedGPUs and selectedBlocks with the user's lists,
            // add rows for them and set selectedDistrict.
            displayAvailableGpus(assignedPlace.gpus)
            displayAvailableBlocks(assignedPlace.blocks)
            displayAssignedDistrict(assignedPlace.district)
        }else if(assignedPlace.gpus!=null && assignedPlace.gpus?.size!!>0){
            setSelectedDistrict(assignedPlace.district?.id!!)
            assignedPlace.blocks!!.forEach { block ->
                setAvailableBlock(block.id)
                selectedBlocks.add(block)
            }
            assignedPlace.gpus!!.forEach { gpu ->
                setAvailableGpu(gpu.id)
                selectedGPUs.add(gpu)
            }
            availableGpus.forEach { gpu ->
                gpu.wards!!.forEach { ward ->
                    availableWards.add(ward)
                }

            }
            configureWardPopup(availableWards)
            displayAvailableBlocks(assignedPlace.blocks)
            displayAssignedDistrict(assignedPlace.district)
        }else if(assignedPlace.blocks!=null && assignedPlace.blocks?.size!!>0){
            setSelectedDistrict(assignedPlace.district?.id!!)
            assignedPlace.blocks!!.forEach { block ->
                setAvailableBlock(block.id)
                selectedBlocks.add(block)
            }
            availableBlocks.forEach { block ->
                block.gpus!!.forEach { gpu ->
                    availableGpus.add(gpu)
                }
            }
            configureGpuPopup()
            displayAssignedDistrict(assignedPlace.district)
        }else if(assignedPlace.district!=null){
            setSelectedDistrict(assignedPlace.district!!.id)
            selectedDistrict = availableDistrict
            availableDistrict?.blocks!!.forEach { block ->
                availableBlocks.add(block)
            }
            configureBlockupPopup()
            district.text = assignedPlace.district!!.name
        }else{
            district.text = "Select District"
            configureDistrictPopup()
        }
    }

    /**
     * Replaces selectedGPUs with the given list and adds a row for each. A null list throws.
     */
    private fun displayAvailableGpus(gpus: ArrayList<GPU>?) {
        selectedGPUs.clear()
        gpus!!.forEach { gpu ->
            addView(gpuParent, gpu.name)
            selectedGPUs.add(gpu)
        }
    }

    /**
     * Same as displayAvailableGpus for blocks. A null list throws.
     */
    private fun displayAvailableBlocks(blocks: ArrayList<Block>?) {
        selectedBlocks.clear()
        blocks!!.forEach { block ->
            addView(blockParent, block.name)
            selectedBlocks.add(block)
        }
    }

    /**
     * A null district blanks the label and clears the selection.
     */
    fun displayAssignedDistrict(dist: District ?) {
        district.text = dist?.name
        selectedDistrict = dist
    }

    /**
     * Offers availableBlocks as they stand at tap time. Each pick adds a row and the matching
     * block to selectedBlocks, then rebuilds availableGpus from all selected blocks. For example,
     * picking B1 (GPUs G1, G2) and then B2 (G3) leaves G1, G2 and G3 on offer.
     */
    private fun configureBlockupPopup() {
        addBlock.visibility = View.VISIBLE
        addBlock.setOnClickListener {
            val popup = PopupMenu(activity, it)
            availableBlocks.forEach { block ->
                popup.menu.add(1, block.id, 1, block.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                addView(blockParent,item.title.toString())
                availableBlocks.forEach { block ->
                    if(block.id == item.itemId){
                        selectedBlocks.add(block)
                    }
                }
                availableGpus.clear()
                selectedBlocks.forEach { block ->
                    block.gpus!!.forEach { gpu ->
                        availableGpus.add(gpu)
                    }
                }
                // Shows addGpu. Its popup reads availableGpus when tapped, so it sees the list
                // rebuilt above.
                configureGpuPopup()
                true
            }
        }
    }

    /**
     * Mirrors configureBlockupPopup one level down: picks add to selectedGPUs, and the ward
     * choices come from the wards of all selected GPUs.
     */
    private fun configureGpuPopup() {
        addGpu.visibility = View.VISIBLE
        addGpu.setOnClickListener {
            val popup = PopupMenu(activity, it)
            availableGpus.forEach { gpu->
                popup.menu.add(1, gpu.id, 1, gpu.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                addView(gpuParent,item.title.toString())
                availableGpus.forEach { gpu ->
                    if(item.itemId == gpu.id){
                        selectedGPUs.add(gpu)
                    }
                }
                // Rebuilds availableWards from the wards of every selected GPU.
                availableWards.clear()
                selectedGPUs.forEach { gpu ->
                    gpu.wards!!.forEach { ward ->
                        availableWards.add(ward)
                    }
                }
                // Passes availableWards itself, so the ward popup shows the list as it stands when
                // tapped.
                configureWardPopup(availableWards)
                true
            }
        }
    }

    /**
     * The popup lists the given wards, but a pick is matched against availableWards, so a ward
     * becomes selected only if it is also in availableWards. In setData2's ward branch,
     * setAvailableWard fills that list from the user's wards.
     */
    private fun configureWardPopup(wards: ArrayList<Ward>) {
        addWard.visibility = View.VISIBLE
        addWard.setOnClickListener {
            val popup = PopupMenu(activity, it)
            wards.forEach { ward->
                popup.menu.add(1, ward.id, 1, ward.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                addView(wardParent,item.title.toString())
                availableWards.forEach { ward ->
                    if(item.itemId == ward.id){
                        selectedWards.add(ward)
                    }
                }
                true
            }
        }
    }
    /**
     * Shows the progress bar and posts the assignment asynchronously through the service built by
     * ApiClient; Retrofit on Android delivers the callback on the main thread. On success it hides
     * progress, closes the dialog, shows a toast and passes the role to the listener.
     */
    fun createRole(assignedPlace2: AssignedPlace2) {
        progressBar.visibility = View.VISIBLE
        val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        val call = apiService.createRole2(assignedPlace2)
        call.enqueue(object : Callback<ResponseBody?> {
            // Retrofit calls this for any HTTP reply, so an error status takes the failure path.
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // The dialog may have been closed before the answer came.
                if (!isAdded) return
                // A non-2xx reply goes to onFailure with the HTTP status message, so the user sees
                // the failure toast.
                if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                progressBar.visibility = View.GONE
                dismiss()
                Toast.makeText(activity, "Role has been successfully assigned to employee", Toast.LENGTH_SHORT).show()
                if(onRoleAssigned !=null){
                    // Receives the role label as it stood when submit was tapped.
                    onRoleAssigned.onSuccess(assignedPlace2.role)
                    dismiss()
                }
            }
            // Handles network errors and the replies routed here above. The dialog stays open, so
            // the user can submit again.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                if (!isAdded) return
                Toast.makeText(activity, "Unable to assign role", Toast.LENGTH_SHORT).show()
                progressBar.visibility = View.GONE
            }
        })
    }
    /**
     * Implemented by the caller to learn which role was assigned once the server accepts it.
     */
    interface OnRoleAssignedListener{
        fun onSuccess(roleName: String?)
    }
}
