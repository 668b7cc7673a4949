/*
 * Shows a dialog that gives an employee a role limited to places in a district, block, GPU and
 * ward hierarchy, then sends that choice to the server. onViewCreated reads the employee from the
 * arguments and the current user's own assigned place from SharedPref, then installs the role
 * popup. Each role pick resets all state through clearData, and setData2 then fills the available
 * and selected lists to the depth of the user's own assignment. Each add popup builds the next
 * level's available list from the children of the selected items, and the row delete buttons prune
 * the lower levels. Submit checks the selection the role needs, builds an AssignedPlace2 and posts
 * it through createRole, which reports success to the listener held in the companion object.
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
 * All selection state lives in fields that the popup and delete listeners read and change later,
 * so the order in which the user clicks decides what each list holds.
 */
class EmployeeRole4Fragment : DialogFragment() {
    /**
     * The selected lists go into the request. The available lists feed the add popups, and each
     * level's list is rebuilt from the children of the level above.
     */
    var selectedBlocks: ArrayList<Block> = ArrayList()
    var selectedGPUs: ArrayList<GPU> = ArrayList()
    var selectedWards: ArrayList<Ward> = ArrayList()
    var availableBlocks: ArrayList<Block> = ArrayList()
    var availableGpus: ArrayList<GPU> = ArrayList()
    var availableWards: ArrayList<Ward> = ArrayList()
    /**
     * The four layers are shown or hidden according to the picked role.
     */
    lateinit var wardLayer: LinearLayout
    lateinit var gpuLayer: LinearLayout
    lateinit var blockLayer: LinearLayout
    lateinit var districtLayer: LinearLayout
    lateinit var dropDownUtil: DropDownUtil
    lateinit var district: TextView
    lateinit var submit: Button
    lateinit var employee: Employee
    lateinit var progressBar: ProgressBar
    lateinit var role: TextView
    /**
     * This is set only when SharedPref holds an "assignedPlace" value, and only then is the role
     * popup installed.
     */
    lateinit var assignedPlace:AssignedPlace2
    /**
     * This stays null until the district popup, setData2 or displayAssignedDistrict sets it, and
     * submit sends a child-less copy of it.
     */
    var selectedDistrict: District? = null
    /**
     * These containers hold one row per chosen place, and clearData reads their child counts to
     * decide whether to clear the matching selected list.
     */
    lateinit var gpuParent:LinearLayout
    lateinit var blockParent:LinearLayout
    lateinit var wardParent:LinearLayout
    lateinit var addBlock:Button
    lateinit var addGpu:Button
    lateinit var addWard:Button

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_employeerole2, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val gson=Gson()
        employee=gson.fromJson(if(activity!=null)arguments?.getString("employee") else null,Employee::class.java)
        wardLayer=view.findViewById(R.id.wardLayer)
        gpuLayer=view.findViewById(R.id.gpuLayer)
        blockLayer=view.findViewById(R.id.blockLayer)
        districtLayer=view.findViewById(R.id.districtLayer)
        role=view.findViewById<TextView>(R.id.role)
        dropDownUtil= DropDownUtil(activity)
        progressBar=view.findViewById(R.id.progressBar)
        district=view.findViewById(R.id.district)
        submit=view.findViewById(R.id.assignRole)
        addBlock=view.findViewById(R.id.addBlock)
        addGpu=view.findViewById(R.id.addGpu)
        addWard=view.findViewById(R.id.addWard)
        blockParent=view.findViewById(R.id.blockParent)
        gpuParent=view.findViewById(R.id.gpuParent)
        wardParent=view.findViewById(R.id.wardParent)
        // While no listener is registered in the companion object, the submit button does nothing
        // at all.
        submit.setOnClickListener {
            if(onRoleAssigned!=null){
                if(selectedDistrict==null){
                    Toast.makeText(activity,"District not selected",Toast.LENGTH_SHORT).show()
                }
                // Copies of the selected places go without their child lists, so the lower levels
                // reach AssignedPlace2 only through their own flat selection lists. The places the
                // popups read keep their children for another pick after a refused submit.
                // The role is sent as the exact text shown in the role field.
                val assignedPlace=AssignedPlace2(employeeId = employee.id,isHeadOffice =false,district=selectedDistrict?.copy(blocks=null),blocks = ArrayList(selectedBlocks.map { it.copy(gpus=null) }),gpus=ArrayList(selectedGPUs.map { it.copy(wards=null) }),wards = selectedWards,role=role.text.toString())
               // Each role needs at least one place at its own level. Roles not listed here, such
               // as ROLE_APPROVING_AUTHORITY or ROLE_EXECUTIVES, are sent with whatever is
               // selected.
               when(role.text.toString()){
                    "ROLE_DISTRICT_ADMIN"->{
                        if(selectedDistrict==null){
                            toast("Select District")
                            return@setOnClickListener
                        }
                    }
                    "ROLE_BLOCK_OFFICER"->{
                        if(selectedBlocks.isEmpty()){
                            toast("Select Atleast One Block")
                            return@setOnClickListener
                        }
                    }
                    "ROLE_FIELD_OFFICER"->{
                        if(selectedGPUs.isEmpty()){
                            toast("Select Atleast One GPU")
                            return@setOnClickListener
                        }
                    }
                    "ROLE_DATA_ENTRY"->{
                        if(selectedWards.isEmpty()){
                            toast("Select atleast one ward")
                            return@setOnClickListener
                        }
                    }
                    else->{}
                }
                createRole(assignedPlace)
            }
        }
        dropDownUtil= DropDownUtil(activity)
        // When no assigned place is stored, neither the district picker nor the role picker is
        // wired up, so the role field cannot be changed.
        val assignedPlaceJson=activity?.let { SharedPref.getString(it, "assignedPlace") }
        if(assignedPlaceJson!=null) {
            assignedPlace= Gson().fromJson(assignedPlaceJson,AssignedPlace2::class.java)
            // Only a head-office assignment unlocks free district choice at this point, and
            // setData2 opens it again later when the assignment has no district.
            if (assignedPlace.isHeadOffice == true) {
                configureDistrictPopup()
            }
            configureRolePopup(assignedPlace)
        }
        super.onViewCreated(view, savedInstanceState)
    }
    /**
     * Each menu item uses the district id as its item id, which lets setSelectedDistrict map the
     * click back to a District.
     */
    private fun configureDistrictPopup(){
        district.setOnClickListener{
            val popup=PopupMenu(activity,it)
            for(d in dropDownUtil.districts){
                popup.menu.add(1,d.id, 1,d.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener{item->
                district.text=item.title
                setSelectedDistrict(item.itemId)
                // The places of a district picked before are dropped, and its blocks replaced.
                clearData()
                // The picked district from dropDownUtil must carry a non-null block list, because
                // every one of its blocks becomes selectable.
                for(b in selectedDistrict!!.blocks!!){
                    availableBlocks.add(b)
                }
               configureBlockupPopup()
                true
            }
        }
    }

    private fun toast(message:String){
        Toast.makeText(activity,message,Toast.LENGTH_SHORT).show()
    }
    private fun setSelectedBlock(blociId:Int){
        for(b in selectedDistrict?.blocks!!){
            if(b.id==blociId){
                selectedBlocks.add(b)
                break
            }
        }
    }
    /**
     * This is a linear search that takes the first district with the id. If no id matches, the
     * previous selectedDistrict is kept.
     */
    private fun setSelectedDistrict(districtId:Int){
        for(d in dropDownUtil.districts){
            if(d.id==districtId){
                selectedDistrict=d
                break
            }
        }
    }
    /**
     * The block is looked up in selectedDistrict, so setSelectedDistrict must run first. An id not
     * found there adds nothing.
     */
    private fun setAvailableBlock(blockId:Int){
        for(b in selectedDistrict?.blocks!!){
            if(b.id==blockId){
                availableBlocks.add(b)
                break
            }
        }
    }
    /**
     * The break only ends the scan of one block's GPUs, so the outer loop keeps searching the
     * remaining available blocks.
     */
    private fun setAvailableGpu(gpuId:Int){
        for(b in availableBlocks){
            for(g in b.gpus!!){
                if(g.id==gpuId){
                    availableGpus.add(g)
                    break
                }
            }
        }
    }
    /**
     * This depends on availableGpus already being filled, because wards are found only under those
     * GPUs.
     */
    private fun setAvailableWard(wardId:Int){
        for(g in availableGpus){
            for(w in g.wards!!){
                if(w.id==wardId){
                    availableWards.add(w)
                    break
                }
            }
        }
    }
    private fun addView(parent:LinearLayout,name:String){
        val viewRowPlace=activity?.layoutInflater?.inflate(R.layout.listview_row_place,null,false)
        val text=viewRowPlace?.findViewById<TextView>(R.id.text)
        text?.text=name
        parent.addView(viewRowPlace)
    }
    /**
     * The delete button hides the row's tagParent rather than removing the row, so
     * blockParent.childCount still counts it.
     */
    private fun addBlockView(block: Block){
        val viewRowPlace=getParentView()
        val text=viewRowPlace?.findViewById<TextView>(R.id.text)
        val delete=viewRowPlace?.findViewById<View>(R.id.delete)
        text?.text=block.name
        blockParent.addView(viewRowPlace)
        val tagParent=viewRowPlace?.findViewById<View>(R.id.tagParent)
        delete?.setOnClickListener{
            tagParent?.visibility=View.GONE
            // Removing a block wipes every GPU and ward choice and rebuilds the GPU options from
            // the blocks still selected. For example, with blocks A (g1, g2) and B (g3) selected,
            // deleting A leaves availableGpus as [g3] and both selected lists empty.
            selectedBlocks.remove(block)
            selectedGPUs.clear()
            selectedWards.clear()
            if (gpuParent.childCount > 0) {
                gpuParent.removeAllViews()
            }
            if (wardParent.childCount > 0) {
                wardParent.removeAllViews()
            }
            availableGpus.clear()
            availableWards.clear()
            for(b in selectedBlocks){
                for(g in  b.gpus!!){
                    availableGpus.add(g)
                }
            }
        }
    }
    /**
     * Deleting a GPU keeps the other GPUs but drops every ward row and choice, then offers again
     * only the wards of the GPUs that remain.
     */
    private fun addGpuView(gpu:GPU){
        val viewRowPlace=getParentView()
        val text=viewRowPlace?.findViewById<TextView>(R.id.text)
        val delete=viewRowPlace?.findViewById<View>(R.id.delete)
        text?.text=gpu.name
        gpuParent.addView(viewRowPlace)
        val tagParent=viewRowPlace?.findViewById<View>(R.id.tagParent)
        delete?.setOnClickListener{
            tagParent?.visibility=View.GONE
            selectedGPUs.remove(gpu)
            if(wardParent.childCount>0) {
                wardParent.removeAllViews()
            }
            availableWards.clear()
            selectedWards.clear()
            for(g in selectedGPUs){
                for(w in  g.wards!!){
                    availableWards.add(w)
                }
            }
        }
    }
    /**
     * A ward has no lower level, so deleting one affects only its own selection.
     */
    private fun addWardView(ward:Ward){
        val viewRowPlace=getParentView()
        val text=viewRowPlace?.findViewById<TextView>(R.id.text)
        val delete=viewRowPlace?.findViewById<View>(R.id.delete)
        val tagParent=viewRowPlace?.findViewById<View>(R.id.tagParent)
        text?.text=ward.name
        wardParent.addView(viewRowPlace)
        delete?.setOnClickListener{
            tagParent?.visibility=View.GONE
            selectedWards.remove(ward)
        }
    }
    /**
     * The row is inflated with no parent, so layout parameters, including a 10-pixel left margin,
     * are set here. The result is null when the fragment has no activity.
     */
    private fun getParentView():View?{
        val viewRowPlace=activity?.layoutInflater?.inflate(R.layout.listview_row_place,null,false)
        val layoutParams=LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(10,0,0,0)
        viewRowPlace?.layoutParams=layoutParams
        return viewRowPlace

    }
    /**
     * Item ids 1 to 6 are local to this popup. The offered roles depend on
     * Constants.SELECTED_ROLE, and any other value gives an empty menu. The title of item 6 is
     * "ROLE_EXECUTIVES", and that text is what gets sent.
     */
    private fun configureRolePopup(assignedPlace:AssignedPlace2){
        role.setOnClickListener {
            val popup = PopupMenu(activity, role)
            val  ROLE_DISTRICT_ADMIN=1
            val  ROLE_BLOCK_OFFICER=2
            val  ROLE_FIELD_OFFICER=3
            val  ROLE_DATA_ENTRY=4
            val  ROLE_APPROVING_AUTHORITY=5
            val  ROLE_MAKER=6
            Log.v("selected role",Constants.SELECTED_ROLE)
            // Only roles below the current user's own role can be assigned
            when (Constants.SELECTED_ROLE) {
                "ROLE_DISTRICT_ADMIN"->{
                    popup.menu.add(1, ROLE_BLOCK_OFFICER, 1, "ROLE_BLOCK_OFFICER")
                    popup.menu.add(1, ROLE_FIELD_OFFICER, 1, "ROLE_FIELD_OFFICER")

                }
                "ROLE_BLOCK_OFFICER"->{
                    popup.menu.add(1, ROLE_FIELD_OFFICER, 1, "ROLE_FIELD_OFFICER")
                    popup.menu.add(1, ROLE_DATA_ENTRY, 1, "ROLE_DATA_ENTRY")
                }
                "ROLE_FIELD_OFFICER"->{
                    popup.menu.add(1, ROLE_DATA_ENTRY, 1, "ROLE_DATA_ENTRY")
                }
                "ROLE_SUPER_ADMIN"->{
                    popup.menu.add(1, ROLE_DISTRICT_ADMIN, 1, "ROLE_DISTRICT_ADMIN")
                    popup.menu.add(1, ROLE_BLOCK_OFFICER, 1, "ROLE_BLOCK_OFFICER")
                    popup.menu.add(1, ROLE_FIELD_OFFICER, 1, "ROLE_FIELD_OFFICER")
                    popup.menu.add(1, ROLE_APPROVING_AUTHORITY, 1, "ROLE_APPROVING_AUTHORITY")
                    popup.menu.add(1, ROLE_MAKER, 1, "ROLE_EXECUTIVES")

                }
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                role.text = item.title
                // Every role pick, even picking the same role again, throws away all places and
                // rebuilds them from the user's assignment.
                clearData()
                setData2(assignedPlace)
                // INVISIBLE hides a layer but keeps its space. Ids 5 and 6 match no branch here,
                // so the layers keep whatever the previous pick set.
                when (item.itemId) {
                    ROLE_BLOCK_OFFICER -> {
                        districtLayer.visibility = View.VISIBLE
                        blockLayer.visibility = View.VISIBLE
                        gpuLayer.visibility = View.INVISIBLE
                        wardLayer.visibility = View.INVISIBLE
                    }
                    ROLE_DISTRICT_ADMIN -> {
                        districtLayer.visibility = View.VISIBLE
                        blockLayer.visibility = View.INVISIBLE
                        gpuLayer.visibility = View.INVISIBLE
                        wardLayer.visibility = View.INVISIBLE
                    }
                    ROLE_FIELD_OFFICER -> {
                        districtLayer.visibility = View.VISIBLE
                        blockLayer.visibility = View.VISIBLE
                        gpuLayer.visibility = View.VISIBLE
                        wardLayer.visibility = View.INVISIBLE
                    }
                    ROLE_DATA_ENTRY -> {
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
     * A selected list is cleared only when its container has rows. For example, GPUs that were
     * selected while gpuParent was empty survive this call.
     */
    fun clearData(){
        availableGpus.clear()
        availableWards.clear()
        availableBlocks.clear()
        if(blockParent.childCount>0) {
            blockParent.removeAllViews()
            selectedBlocks.clear()
        }
        if(gpuParent.childCount>0) {
            gpuParent.removeAllViews()
            selectedGPUs.clear()
        }
        if(wardParent.childCount>0){
            wardParent.removeAllViews()
            selectedWards.clear()
        }
    }
    // Limits the selectable places to the deepest level assigned to the current user
    private fun setData2(assignedPlace: AssignedPlace2){
        addWard.visibility=View.GONE
        addGpu.visibility=View.GONE
        addBlock.visibility=View.GONE


       // The branch is chosen by the deepest non-empty level in the user's assignment: wards, then
       // GPUs, then blocks, then district only, then none. Each branch except the last needs a
       // non-null district, and it also uses the block, GPU and employee lists without null
       // checks.
       if(assignedPlace.wards!=null&&assignedPlace.wards!!.size>0){
            setSelectedDistrict(assignedPlace.district!!.id)
            for(b in assignedPlace.blocks!!){
               setAvailableBlock(b.id)
            }
            // The employee's current blocks and GPUs are shown as rows here but are not added to
            // selectedBlocks or selectedGPUs.
            for(b in employee.assignedBlocks!!){
                addBlockView(b)
            }
            for(g in assignedPlace.gpus!!){
                setAvailableGpu(g.id)
            }
            for(g in employee.assignedGpus!!){
                addGpuView(g)
            }

            for(w in employee.assignWards!!){
                setAvailableWard(w.id)
                addWardView(w)
            }
            // At this point availableWards holds only the employee's wards, so exactly those wards
            // start out selected.
            for(w in availableWards){
                selectedWards.add(w)
            }

            // The user's own wards are appended after the preselection, and the ward popup lists
            // them from assignedPlace.wards.
            for(w in assignedPlace.wards!!){
                setAvailableWard(w.id)
            }
            configureWardPopup(assignedPlace.wards!!)
            displayAssignedDistrict(assignedPlace.district)

        }else if(assignedPlace.gpus!=null&&assignedPlace.gpus!!.size>0){
           setSelectedDistrict(assignedPlace.district!!.id)
           for(b in assignedPlace.blocks!!){
               setAvailableBlock(b.id)
               addBlockView(b)
           }

           for(g in assignedPlace.gpus!!){
               setAvailableGpu(g.id)
           }
           for(g in employee.assignedGpus!!){
               addGpuView(g)
           }

           for(w in employee.assignWards!!){
               setAvailableWard(w.id)
               addWardView(w)
           }
           for(w in availableWards){
               selectedWards.add(w)
           }
           configureGpuPopup()

            displayAssignedDistrict(assignedPlace.district)

        }else if(assignedPlace.blocks!=null&&assignedPlace.blocks!!.size>0){
          setSelectedDistrict(assignedPlace.district!!.id)
          for(b in assignedPlace.blocks!!){
              setAvailableBlock(b.id)
            }
          // The role text is read here, so preselection depends on the role that was just picked.
          // The employee's GPUs or wards are preselected only for the matching role.
          if(role.text.toString()=="ROLE_FIELD_OFFICER")
          {
            for(g in employee.assignedGpus!!){
                setAvailableGpu(g.id)
                addGpuView(g)
            }
            for(g in availableGpus){
                selectedGPUs.add(g)
            }
          }else if(role.text.toString()=="ROLE_DATA_ENTRY"){
            for(w in employee.assignWards!!){
                setAvailableWard(w.id)
                addWardView(w)
            }
            for(w in availableWards)
            selectedWards.add(w)
          }
            configureBlockupPopup()

            displayAssignedDistrict(assignedPlace.district)
        }
        else if(assignedPlace.district != null){
          setSelectedDistrict(assignedPlace.district!!.id)
          for(b in selectedDistrict?.blocks!!){
              availableBlocks.add(b)
            }
           configureBlockupPopup()

            district.text=assignedPlace.district!!.name

        }else{
            district.text="Select District"
          configureDistrictPopup()

        }
    }

    /**
     * This replaces selectedDistrict with the assigned district object itself, so later block
     * lookups use that object's blocks. A null district blanks the field and clears the selection.
     */
    fun displayAssignedDistrict(dist:District?){
        district.text=dist?.name
        this.selectedDistrict=dist
    }
    /**
     * Each click rebuilds the menu from availableBlocks, and each pick rebuilds availableGpus from
     * all selected blocks, then rewires the GPU button.
     */
    private fun configureBlockupPopup(){
        addBlock.visibility=View.VISIBLE
        addBlock.setOnClickListener {
            val popupMenu=PopupMenu(activity,it)
            for(b in availableBlocks){
                popupMenu.menu.add(1,b.id,1,b.name)
            }
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener {item->
                for(b in availableBlocks){
                    if(b.id==item.itemId){
                        addBlockView(b)
                        selectedBlocks.add(b)
                        break
                    }
                }
                availableGpus.clear()
                for(b in selectedBlocks){
                    for(g in b.gpus!!){
                        availableGpus.add(g)
                    }
                }
                configureGpuPopup()
                true
            }
        }

    }
    /**
     * A GPU pick rebuilds availableWards from every selected GPU and passes that same list to the
     * ward popup, so later changes to it show up in the ward menu.
     */
    private fun configureGpuPopup(){
            addGpu.visibility = View.VISIBLE
            addGpu.setOnClickListener {
                val popupMenu = PopupMenu(activity, it)
                for (g in availableGpus) {
                    popupMenu.menu.add(1, g.id, 1, g.name)
                }
                popupMenu.show()
                popupMenu.setOnMenuItemClickListener { item ->
                    for (g in availableGpus) {
                        if (item.itemId == g.id) {
                            addGpuView(g)
                            selectedGPUs.add(g)
                        }
                    }
                    availableWards.clear()
                    for(g in selectedGPUs){
                        for(w in g.wards!!){
                            availableWards.add(w)
                        }
                    }
                    configureWardPopup(availableWards)
                    true
                }
        }
    }
    /**
     * The menu is built from wards, but a click is matched against availableWards, and a ward
     * becomes selectable only when its id appears in both.
     */
    private fun configureWardPopup(wards:ArrayList<Ward>){
            addWard.visibility = View.VISIBLE
            addWard.setOnClickListener {
                val popupMenu = PopupMenu(activity, it)
                for (w in wards) {
                    popupMenu.menu.add(1, w.id, 1, w.name)
                }
                popupMenu.show()
                popupMenu.setOnMenuItemClickListener { item ->
                    for (w in availableWards) {
                        if (item.itemId == w.id) {
                            addWardView(w)
                            selectedWards.add(w)
                        }
                    }
                    true
                }
        }
    }
    /**
     * The request runs asynchronously through Retrofit's enqueue, which on Android delivers both
     * callbacks on the main thread, so the views can be touched directly.
     */
    fun createRole(assignedPlace2:AssignedPlace2){
        progressBar.visibility=View.VISIBLE
        val apiService = ApiClient.getClient(requireActivity()).create(ApiService::class.java)
        val call = apiService.createRole2(assignedPlace2)
        call.enqueue(object :Callback<ResponseBody>{
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                if (!isAdded) return
                Toast.makeText(activity,"Unable to assign role",Toast.LENGTH_SHORT).show()
                progressBar.visibility=View.GONE
            }
            // Retrofit calls this for every HTTP reply, so an error status takes the failure path.
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // The dialog may have been closed before the answer came.
                    if (!isAdded) return
                    // An HTTP error is passed to onFailure with its status message, which hides
                    // the progress bar and shows the failure toast.
                    if (!response.isSuccessful) return onFailure(call, Throwable(response.message()))
                    progressBar.visibility = View.GONE
                    this@EmployeeRole4Fragment.dismiss()
                            Toast.makeText(
                                activity,
                                "Role has been successfully assigned to employee",
                                Toast.LENGTH_SHORT
                            ).show()
                            // The listener gets the exact role string that was sent.
                            if(onRoleAssigned!=null) {
                                onRoleAssigned?.onSuccess(assignedPlace2.role)
                                dismiss()
                            }
            }
        })
    }
    /**
     * The listener is static, so it is shared by every instance and stays set after the dialog
     * closes. Submit stays inert until it is set.
     */
    companion object {
        var onRoleAssigned: OnRoleAssignedListener?=null
        fun setOnRoleAssignedListener(listener: OnRoleAssignedListener){
            onRoleAssigned=listener
        }
    }
    /**
     * The caller implements this to learn which role was assigned once the server accepts it.
     */
    interface OnRoleAssignedListener {
        fun onSuccess(roleName: String?)
    }
}
