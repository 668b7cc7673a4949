/*
 * Builds a role-aware filter form for the employee report. The form narrows the report to a
 * district, then blocks, GPUs and wards, and hands the result to a listener registered through the
 * companion object. On view creation the assigned place, read from SharedPref as JSON, decides
 * which levels are fixed and which can still be picked. With nothing stored, the district itself
 * is picked from DropDownUtil's list. Each pick fills the next level's choices from the current
 * selection, and each tag's delete trims the levels below it. Submit checks the selection against
 * Constants.SELECTED_ROLE before calling the listener.
 */
package sk.gov.renrilio.fragments.report

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.util.DropDownUtil

class EmployeeReportFilterFragment : Fragment() {
    lateinit var dropDownUtil: DropDownUtil
    lateinit var progressBar: ProgressBar
    lateinit var submit: Button
    lateinit var district: TextView
    /**
     * Null until a district is picked or taken from the assigned place; the block lookups below
     * dereference its blocks with !!, so they need it set first.
     */
    var selectedDistrict: District? = null
    /**
     * The selected lists hold what the user tagged, each shown as a tag in the matching parent
     * layout; the available lists hold what each add popup offers and are rebuilt as selections
     * change.
     */
    var selectedBlocks = ArrayList<Block>()
    var selectedGPUs = ArrayList<GPU>()
    var selectedWards = ArrayList<Ward>()
    var availableBlocks = ArrayList<Block>()
    var availableGpus = ArrayList<GPU>()
    var availableWards = ArrayList<Ward>()
    lateinit var assignedPlace: AssignedPlace2
    lateinit var locationFilter: LinearLayout
    lateinit var addWard: Button
    lateinit var addBlock: Button
    lateinit var addGpu: Button
    lateinit var wardParent: LinearLayout
    lateinit var blockParent: LinearLayout
    lateinit var gpuParent: LinearLayout
    lateinit var headOfficeEmployee: CheckBox
    companion object {
        /**
         * Static, so one listener serves every instance and the last registration wins; reading it
         * before any registration throws UninitializedPropertyAccessException.
         */
        private lateinit var onfilterSetListener: OnFilterDataSetListener

        fun setOnFilterDataSetListener(listener: OnFilterDataSetListener) {
            onfilterSetListener = listener
        }
    }

    interface OnFilterDataSetListener {
        fun onSet(filter: EmployeeFilter)
    }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_employee_report_filter, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dropDownUtil = DropDownUtil((activity as Context))
        progressBar = view.findViewById(R.id.progressBar)
        district = view.findViewById(R.id.district)
        submit = view.findViewById(R.id.viewReport)
        locationFilter = view.findViewById(R.id.locationFilter)
        headOfficeEmployee = view.findViewById(R.id.head_office_employee)
        addBlock = view.findViewById(R.id.addBlock)
        addGpu = view.findViewById(R.id.addGpu)
        addWard = view.findViewById(R.id.addWard)
        blockParent = view.findViewById(R.id.blockParent)
        gpuParent = view.findViewById(R.id.gpuParent)
        wardParent = view.findViewById(R.id.wardParent)
        val closeFilter = view.findViewById<View>(R.id.close)

        // Only the super admin sees the head office box; checking it hides the location filter,
        // and submit then accepts the form without a district.
        if(Constants.SELECTED_ROLE == "ROLE_SUPER_ADMIN"){
            headOfficeEmployee.visibility = View.VISIBLE
            headOfficeEmployee.setOnCheckedChangeListener { buttonView, isChecked ->
                if(isChecked){
                    locationFilter.visibility = View.GONE
                }else{
                    locationFilter.visibility = View.VISIBLE
                }
            }
        }else{
            headOfficeEmployee.visibility = View.GONE
        }

        submit.setOnClickListener{
            // The listener must be registered before any filter is submitted
            val listener = onfilterSetListener
            var isSelected = false
            var filterDistrict = selectedDistrict
            // With no district, only a super admin with head office checked gets through and every
            // other case shows a toast. With a district, block, field and data entry officers need
            // at least one block, GPU or ward, and any other role passes.
            if(selectedDistrict == null){
                if(Constants.SELECTED_ROLE != "ROLE_SUPER_ADMIN"){
                    Toast.makeText(activity as Context, "District not selected", Toast.LENGTH_SHORT).show()
                }else if(!headOfficeEmployee.isChecked){
                    Toast.makeText(activity as Context, "Please select atleast one filter", Toast.LENGTH_SHORT).show()
                }else{
                    isSelected = true
                }
            }else if(Constants.SELECTED_ROLE == "ROLE_BLOCK_OFFICER"){
                if(selectedBlocks.size < 1){
                    Toast.makeText(activity as Context, "Select atleast one block", Toast.LENGTH_SHORT).show()
                }else{
                    isSelected = true
                }
            }else if(Constants.SELECTED_ROLE == "ROLE_FIELD_OFFICER"){
                if(selectedGPUs.size < 1){
                    Toast.makeText(activity as Context, "Select atleast one GPU", Toast.LENGTH_SHORT).show()
                }else{
                    isSelected = true
                }
            }else if(Constants.SELECTED_ROLE == "ROLE_DATA_ENTRY"){
                if(selectedWards.size <1){
                    Toast.makeText(activity as Context, "Select atleast one Ward", Toast.LENGTH_SHORT).show()
                }else{
                    isSelected = true
                }
            }else{
                // The filter carries a copy of the district without its nested blocks.
                filterDistrict = selectedDistrict!!.copy(blocks = null)
                isSelected = true
            }

            // Built on every click, but passed on only when the checks above passed. It holds
            // copies of the blocks and GPUs without their child lists, so the ones the form still
            // offers keep their GPUs and wards.
            var filter = EmployeeFilter("", headOfficeEmployee.isChecked, filterDistrict,
                null, ArrayList(selectedBlocks.map { it.copy(gpus = null) }),
                ArrayList(selectedGPUs.map { it.copy(wards = null) }), selectedWards)
            if(isSelected){
                listener.onSet(filter)
            }
        }
        dropDownUtil = DropDownUtil((activity as Context))
        // Null when the fragment has no activity or the stored lookup yields null, and that case
        // falls through to the free district picker.
        var assignedPlaceJson = activity?.let { SharedPref.getString(it, "assignedPlace") }
        if(assignedPlaceJson != null){
            assignedPlace = Gson().fromJson(assignedPlaceJson, AssignedPlace2::class.java)
            setData2(assignedPlace)
        }else{
            configureDistrictPopup()
        }


        super.onViewCreated(view, savedInstanceState)
    }
    /**
     * The district label is wired only here, so the district stays fixed on every assigned path;
     * menu item ids are district ids, which setSelectedDistrict maps back to DropDownUtil's
     * district object.
     */
    private fun configureDistrictPopup(){
        district.setOnClickListener {
                v ->
            val popup = PopupMenu((activity as Context), v)

            for(dist in dropDownUtil.districts){
                popup.menu.add(Menu.FIRST, dist.id, Menu.FIRST, dist.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item: MenuItem? ->
                district.text = item!!.title
                setSelectedDistrict(item.itemId)
                // A new district drops the blocks offered and every place chosen under the
                // previous one, with their tags.
                availableBlocks.clear()
                selectedBlocks.clear()
                selectedGPUs.clear()
                selectedWards.clear()
                availableGpus.clear()
                availableWards.clear()
                blockParent.removeAllViews()
                gpuParent.removeAllViews()
                wardParent.removeAllViews()
                // Seeds the block choices from the new district; a district whose blocks are null
                // throws here.
                for(block in selectedDistrict!!.blocks!!){
                    availableBlocks.add(block)
                }
                configureBlockupPopup()
                true
            }
        }
    }
    /**
     * Leaves selectedDistrict unchanged when no district matches the id, a null id included.
     */
    private fun setSelectedDistrict(districtId:Int?){
        for(dist in dropDownUtil.districts){
            if(dist.id == districtId){
                selectedDistrict = dist
                break
            }
        }
    }
    /**
     * Tags the first block of the selected district with this id; when nothing matches, nothing is
     * added.
     */
    private fun setSelectedBlock(blockId: Int?){
        for(block in selectedDistrict?.blocks!!){
            if(block.id == blockId){
                selectedBlocks.add(block)
                addBlockView(block)
                break
            }
        }
    }
    private fun setAvailableBlock(blockId: Int?){
        for(block in selectedDistrict?.blocks!!){
            if(block.id == blockId){
                availableBlocks.add(block)
                break
            }
        }
    }
    /**
     * Searches only availableBlocks, so blocks must be made available first; break ends only the
     * inner loop, so each block holding the id adds its matching GPU once.
     */
    private fun setAvailableGpu(gpuId: Int?){
        for(block in availableBlocks){
            for(gpu in block.gpus!!){
                if(gpu.id == gpuId){
                    availableGpus.add(gpu)
                    break
                }
            }
        }
    }
    private fun setSelectedGpu(gpuId: Int?){
        for(block in availableBlocks){
            for(gpu in block.gpus!!){
                if(gpu.id == gpuId){
                    selectedGPUs.add(gpu)
                    addGpuView(gpu)
                    break
                }
            }
        }
    }
    /**
     * Has no break, so every matching ward under every available GPU is added.
     */
    private fun setAvailableWard(wardId: Int?){
        for(gpu in availableGpus){
            for(ward in gpu.wards!!){
                if(ward.id == wardId){
                    availableWards.add(ward)
                }
            }
        }
    }

    /**
     * Delete hides the tag rather than removing it from blockParent, then drops the block and
     * every GPU and ward chosen. GPU choices are rebuilt from the remaining blocks, while ward
     * choices stay empty until the next GPU pick.
     */
    private fun addBlockView(block: Block){
        var parent = getParentView()
        val text = parent?.findViewById<TextView>(R.id.text)
        val delete = parent?.findViewById<View>(R.id.delete)
        text?.text = block.name
        blockParent.addView(parent)
        val tagParent = parent?.findViewById<View>(R.id.tagParent)
        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE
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
            for (block in selectedBlocks) {
                for (gpu in block.gpus!!) {
                    availableGpus.add(gpu)
                }
            }
        }
    }
    /**
     * Delete hides this tag, drops the GPU and all chosen wards, and rebuilds ward choices from
     * the GPUs still selected.
     */
    private fun addGpuView(gpu: GPU){
        val parent = getParentView()
        val text = parent?.findViewById<TextView>(R.id.text)
        val delete = parent?.findViewById<View>(R.id.delete)
        text?.text = gpu.name
        gpuParent.addView(parent)
        val tagParent = parent?.findViewById<View>(R.id.tagParent)
        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE
            selectedGPUs.remove(gpu)
            if(wardParent.childCount >0){
                wardParent.removeAllViews()
            }
            availableWards.clear()
            selectedWards.clear()
            for(gpu in selectedGPUs){
                for(ward in gpu.wards!!){
                    availableWards.add(ward)
                }
            }
        }

    }
    /**
     * Ward tags sit at the lowest level, so their delete removes only the ward itself.
     */
    private fun addWardView(ward: Ward){
        val parent = getParentView()
        val text = parent?.findViewById<TextView>(R.id.text)
        val delete = parent?.findViewById<View>(R.id.delete)
        val tagParent = parent?.findViewById<View>(R.id.tagParent)

        text?.text = ward.name

        wardParent.addView(parent)
        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE
            selectedWards.remove(ward)
        }
    }
    /**
     * Inflated without a root, so the row gets no layout params from a parent; they are set here
     * as wrap content with a 10 pixel left margin. Returns null when the fragment has no activity.
     */
    private fun getParentView(): View? {
        var parent = activity?.layoutInflater?.inflate(R.layout.listview_row_place, null, false)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT)
        params.setMargins(10, 0, 0, 0)
        parent?.layoutParams = params
        return parent
    }
    /**
     * The most specific assignment wins: wards, then GPUs, then blocks, then a district alone,
     * then nothing. Within a branch the district is set before block lookups, blocks are made
     * available before GPUs and GPUs before wards, because each helper searches the level above.
     */
    private fun setData2(assignedPlace:AssignedPlace2?){
        // Ward assignment: district, blocks and GPUs become fixed tags with their add buttons
        // hidden, and only wards can still be picked.
        if(assignedPlace!!.wards != null && assignedPlace.wards!!.size > 0){
            setSelectedDistrict(assignedPlace.district?.id!!)
            district.text = selectedDistrict?.name
            addBlock.visibility = View.GONE
            addGpu.visibility = View.GONE
            for(block in assignedPlace.blocks!!){
                setSelectedBlock(block.id)
                setAvailableBlock(block.id)
            }
            for(gpu in assignedPlace.gpus!!){
                setAvailableGpu(gpu.id)
                setSelectedGpu(gpu.id)
            }
            for(ward in assignedPlace.wards!!){
                setAvailableWard(ward.id)
            }
            // The popup lists the assigned wards, but a pick is matched in availableWards, so only
            // assigned wards found under the assigned GPUs get added.
            configureWardPopup(assignedPlace.wards!!)
        }else if(assignedPlace.gpus != null && assignedPlace.gpus!!.size > 0){
            addBlock.visibility = View.GONE
            setSelectedDistrict(assignedPlace.district?.id!!)
            district.text = selectedDistrict?.name
            for(block in assignedPlace.blocks!!){
                setAvailableBlock(block.id)
                setSelectedBlock(block.id)
            }
            for(gpu in assignedPlace.gpus!!){
                setAvailableGpu(gpu.id)
            }
            configureGpuPopup()
        }else if(assignedPlace.blocks != null && assignedPlace.blocks!!.size > 0){
            setSelectedDistrict(assignedPlace.district?.id!!)
            for(block in assignedPlace.blocks!!){
                setAvailableBlock(block.id)
            }
            configureBlockupPopup()
            // Runs after the lookups because it swaps DropDownUtil's district for the one parsed
            // from the stored JSON.
            displayAssignedDistrict(assignedPlace.district)
        }
        else if(assignedPlace.district != null){
            setSelectedDistrict(assignedPlace.district?.id)
            // Assigns the district's own list rather than a copy, so the block popup offers every
            // block of that district.
            availableBlocks = selectedDistrict?.blocks!!
            configureBlockupPopup()
            district.text = assignedPlace.district?.name
        }else{
            district.text = "Select District"
            configureDistrictPopup()
        }
    }
    /**
     * Sets the label and the selected district from the given object, which may be null.
     */
    fun displayAssignedDistrict(dist: District?){
        district.text = dist?.name
        selectedDistrict = dist
    }


    /**
     * Each call replaces the addBlock listener; the menu is built from availableBlocks as they
     * stand at click time.
     */
    private fun configureBlockupPopup(){
        addBlock.setOnClickListener {view->
            val popup = PopupMenu((activity as Context), view)

            for(block in availableBlocks){
                popup.menu.add(Menu.FIRST, block.id, Menu.FIRST, block.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item: MenuItem? ->
                for(block in availableBlocks){
                    if(block.id == item?.itemId){
                        selectedBlocks.add(block)
                    }
                }
                addBlockView(selectedBlocks[selectedBlocks.size-1])
                availableGpus.clear()
                // Example: with block A holding g1 and g2 and block B holding g3, both selected,
                // the GPU popup then offers g1, g2 and g3.
                for(block in selectedBlocks){
                    for(gpu in block.gpus!!){
                        availableGpus.add(gpu)
                    }
                }
                configureGpuPopup()
                true
            }
        }
    }
    private fun configureGpuPopup(){
        addGpu.setOnClickListener {
            view->
            val popup = PopupMenu((activity as Context), view!!)
            for(gpu in availableGpus){
                popup.menu.add(Menu.FIRST, gpu.id, Menu.FIRST, gpu.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item: MenuItem? ->
                for(gpu in availableGpus){
                    if(item?.itemId == gpu.id){
                        selectedGPUs.add(gpu)
                    }
                }
                // Tags the last GPU appended by the loop above.
                addGpuView(selectedGPUs[selectedGPUs.size-1])
                // Ward choices are rebuilt from all selected GPUs on each pick.
                availableWards.clear()
                for(gpu in selectedGPUs){
                    for(ward in gpu.wards!!){
                        availableWards.add(ward)
                    }
                }
                // Passes the list object itself, so later clears and adds to availableWards show
                // in the ward popup.
                configureWardPopup(availableWards)
                true
            }
        }
    }
    /**
     * Builds the menu from the passed list at click time, while a pick is matched in
     * availableWards and the last selected ward gets the tag.
     */
    private fun configureWardPopup(wards: ArrayList<Ward>){
        addWard.setOnClickListener {
            view->
            val popup = PopupMenu((activity as Context), view!!)
            for(ward in wards){
                popup.menu.add(Menu.FIRST, ward.id, Menu.FIRST, ward.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item: MenuItem? ->
                for(ward in availableWards){
                    if(item?.itemId == ward.id){
                        selectedWards.add(ward)
                    }
                }
                addWardView(selectedWards[selectedWards.size-1])
                true
            }
        }
    }

}
