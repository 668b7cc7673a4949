/*
 * Builds a report filter screen: the user picks a district, then blocks, GPUs and wards through
 * cascading popups, an optional date range and one or more report types, and the result goes to a
 * listener held on the companion object. onViewCreated binds the views, then either restores a
 * place assignment saved as JSON through setData2 or lets the user pick the district freely. Each
 * level's available list is rebuilt from the nested lists of the items selected one level up, and
 * tags in horizontal rows mirror the selected lists. Unticking a level's select box clears the
 * selected lists of that level and the levels below it. On submit the selections are checked
 * against Constants.SELECTED_ROLE and copied into a Filter.
 */
package sk.gov.renrilio.fragments.report

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import java.util.Calendar

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.util.DropDownUtil

class FarmerReportFilterFragment2 : Fragment() {
    lateinit var district: TextView
    lateinit var close: ImageView
    lateinit var farmerRadio: CheckBox
    lateinit var cropRadio: CheckBox
    lateinit var benefitRadio: CheckBox
    lateinit var pisRadio: CheckBox
    lateinit var landRadio: CheckBox
    lateinit var progressBar: ProgressBar
    lateinit var blockLayoutParent: RelativeLayout
    lateinit var gpuLayoutParent: RelativeLayout
    lateinit var wardLayoutParent: RelativeLayout
    lateinit var blockHorizontalView: HorizontalScrollView
    lateinit var gpuHorizontalView: HorizontalScrollView
    lateinit var wardHorizontalView: HorizontalScrollView
    lateinit var selectBlock: CheckBox
    lateinit var selectGpu: CheckBox
    lateinit var selectWard: CheckBox
    lateinit var checkBox: CheckBox
    lateinit var startDate: TextView
    lateinit var endDate: TextView
    lateinit var dateParent: LinearLayout
    lateinit var submit: Button
    lateinit var blockParent: LinearLayout
    lateinit var gpuParent: LinearLayout
    lateinit var wardParent: LinearLayout
    lateinit var addBlock: ImageView
    lateinit var addGPU: ImageView
    lateinit var addWard: ImageView
    /**
     * Set from dropDownUtil.districts by setSelectedDistrict, or from the saved assignment by
     * displayAssignedDistrict. While it is null, submit shows a toast and calls no listener.
     */
    var selectedDistrict: District? = null
    /**
     * Selected lists back the tags in blockParent, gpuParent and wardParent, and they are what
     * submit copies into the Filter.
     */
    var selectedBlocks = ArrayList<Block>()
    var selectedGPUs = ArrayList<GPU>()
    var selectedWards = ArrayList<Ward>()
    /**
     * Report-type boxes in the order onViewCreated adds them. They are CheckBoxes, so several can
     * be ticked at once, and submit sends the view ids of the ticked ones in this order.
     */
    var radioButtons = ArrayList<CheckBox>()
    companion object {
        // Kept in the companion object, so one listener serves every instance of this fragment and
        // must be registered before submit is pressed.
        private lateinit var onfilterSetListener: OnFilterDataSetListener
        public fun setOnFilterDataSetListener(listener: OnFilterDataSetListener) {
            onfilterSetListener = listener
        }
    }
    /**
     * Written by showDatePickerDialog as dd-MM-yyyy strings; each stays null until its date is
     * picked.
     */
    var selectedStartDate: String? = null
    var selectedEndDate: String? = null
    lateinit var assignedPlace: AssignedPlace2
    lateinit var dropDownUtil: DropDownUtil
    /**
     * Available lists hold what the add popups offer. Each is refilled from the nested lists of
     * the items selected one level up whenever a selection changes.
     */
    var availableBlocks = ArrayList<Block>()
    var availableGpus = ArrayList<GPU>()
    var availableWards = ArrayList<Ward>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_farmer_report_filter, container, false)
    }


    /**
     * Views and listeners are bound before the saved assignment is loaded, because setData2 and
     * the popup setup write to those lateinit views.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // DropDownUtil is built from the host activity, and its districts list feeds both the
        // district popup and setSelectedDistrict.
        dropDownUtil = DropDownUtil(activity)
        progressBar = view.findViewById(R.id.progressBar)
        district = view.findViewById(R.id.district)
        close = view.findViewById(R.id.close)
        farmerRadio = view.findViewById(R.id.farmerRadio)
        cropRadio = view.findViewById(R.id.cropRadio)
        benefitRadio = view.findViewById(R.id.benefitRadio)
        pisRadio = view.findViewById(R.id.pisRadio)
        landRadio = view.findViewById(R.id.landRadio)
        // This order is the order of the ids later passed to onSet.
        radioButtons.add(farmerRadio)
        radioButtons.add(cropRadio)
        radioButtons.add(benefitRadio)
        radioButtons.add(pisRadio)
        radioButtons.add(landRadio)
        // The farmer report type starts ticked, so a default submit carries one report type.
        farmerRadio.isChecked = true
        close.setOnClickListener {

        }
        blockLayoutParent = view.findViewById(R.id.blockLayoutParent)
        gpuLayoutParent = view.findViewById(R.id.gpuLayoutParent)
        wardLayoutParent = view.findViewById(R.id.wardLayoutParent)
        blockHorizontalView = view.findViewById(R.id.blockHorizontalView)
        gpuHorizontalView = view.findViewById(R.id.gpuHorizontalView)
        wardHorizontalView = view.findViewById(R.id.wardHorizontalView)

        selectBlock = view.findViewById(R.id.selectBlock)
        selectGpu = view.findViewById(R.id.selectGpus)
        selectWard = view.findViewById(R.id.selectWards)
        checkBox = view.findViewById(R.id.checkbox)
        startDate = view.findViewById(R.id.startDate)
        endDate = view.findViewById(R.id.endDate)
        dateParent = view.findViewById(R.id.dateParent)
        submit = view.findViewById(R.id.viewReport)
        blockParent = view.findViewById(R.id.blockParent);
        gpuParent = view.findViewById(R.id.gpuParent)
        wardParent = view.findViewById(R.id.wardParent)
        // Block, GPU and ward sections start hidden. The configure*Popup methods reveal them once
        // there is something to choose.
        blockLayoutParent.visibility = View.GONE
        gpuLayoutParent.visibility = View.GONE
        wardLayoutParent.visibility = View.GONE
        addWard = view.findViewById(R.id.addWard)
        addGPU = view.findViewById(R.id.addGpu)
        addBlock = view.findViewById(R.id.addBlock)
        // Add buttons appear only after the matching select box is ticked.
        addWard.visibility = View.GONE
        addGPU.visibility = View.GONE
        addBlock.visibility = View.GONE
        var close: View = view.findViewById(R.id.close)
        close.setOnClickListener {


        }

        // Unticking hides the date row but keeps selectedStartDate and selectedEndDate; they go
        // into the filter only while the box is ticked.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                dateParent.visibility = View.VISIBLE
            } else {
                dateParent.visibility = View.GONE
            }
        }

        startDate.setOnClickListener {
            showDatePickerDialog(startDate)
        }

        endDate.setOnClickListener {
            showDatePickerDialog(endDate)
        }

        submit.setOnClickListener {
            // dateState is 1 when either date is missing and 0 when both are set. It only matters
            // while the date box is ticked.
            var dateState = 0
            var success = false;
            // filterDistrict stays the full selected district unless the default-role branch swaps
            // in a copy.
            var filterDistrict = selectedDistrict
            if (selectedEndDate == null || selectedStartDate == null) {
                dateState = 1
            }
            // fails right away when no listener has been registered
            onfilterSetListener

            // Role branches are exclusive, and each officer role only needs a non-empty list at
            // its own level. For example, with SELECTED_ROLE equal to ROLE_FIELD_OFFICER and two
            // GPUs picked, success becomes true even with no ward selected.
            if (selectedDistrict == null) {
                Toast.makeText(activity, "District not selected", Toast.LENGTH_SHORT)
                    .show()
            } else if (Constants.SELECTED_ROLE.equals("ROLE_BLOCK_OFFICER")) {
                if (selectedBlocks.size < 1) {
                    Toast.makeText(activity, "Select atleast one block", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    success = true
                }
            } else if (Constants.SELECTED_ROLE.equals("ROLE_FIELD_OFFICER")) {
                if (selectedGPUs.size < 1) {
                    Toast.makeText(activity, "Select atleast one GPU", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    success = true
                }
            } else if (Constants.SELECTED_ROLE.equals("ROLE_DATA_ENTRY")) {
                if (selectedWards.size < 1) {
                    Toast.makeText(activity, "Select atleast one Ward", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    success = true
                }

            } else {
                if (checkBox.isChecked) {
                    if (dateState == 1) {
                        Toast.makeText(
                            activity,
                            "Both start and end date has to be selected",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        success = true
                    }
                } else {
                    success = true
                }
                if (success) {
                    // Only reached in the default-role branch after validation passes. The filter
                    // then carries a copy of the district without its tree.
                    filterDistrict = selectedDistrict!!.copy(blocks = null)
                }
            }
            // The officers' branches do not look at the dates, so a ticked box needs both here.
            if (success && checkBox.isChecked && dateState == 1) {
                Toast.makeText(activity, "Both start and end date has to be selected", Toast.LENGTH_SHORT)
                    .show()
                success = false
            }
            // The filter gets copies of the blocks and GPUs without their nested lists, so the
            // objects the popups and delete handlers read with !! keep theirs.
            val filter = Filter()
            filter.district = filterDistrict
            filter.blocks = ArrayList(selectedBlocks.map { it.copy(gpus = null) })
            filter.gpus = ArrayList(selectedGPUs.map { it.copy(wards = null) })
            filter.wards = selectedWards
            // Dates picked before the box was unticked are left out here.
            filter.startDate = if (checkBox.isChecked) selectedStartDate else null
            filter.endDate = if (checkBox.isChecked) selectedEndDate else null
            filter.districts = null
            if (success) {
                // With farmerRadio and landRadio ticked, reportTypes holds those two view ids in
                // that order.
                val reportTypes = ArrayList<Int>()
                for (radio in radioButtons) {
                    if (radio.isChecked) {
                        reportTypes.add(radio.id)
                    }
                }
                onfilterSetListener.onSet(filter, reportTypes);
            }


        }
        dropDownUtil = DropDownUtil(activity)
        // The saved assignment is read as a JSON string under the key assignedPlace. Without it,
        // the district popup becomes the entry point.
        val json = activity?.let { SharedPref.getString(it, "assignedPlace") }
        if (json != null) {
            val gson = Gson()
            val assignedPlace =
                gson.fromJson<AssignedPlace2>(json, AssignedPlace2::class.java)
            this.assignedPlace = assignedPlace
            setData2(assignedPlace)
        } else {
            configureDistrictPopup()
        }
        // The super call comes last, after all views and listeners are set up.
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Leaves only the given button checked by first unticking every entry in radioButtons.
     */
    private fun toggleRadio(selectedRadio: RadioButton) {
        for (radio in radioButtons) {
            radio.isChecked = false
        }
        selectedRadio.isChecked = true
    }

    /**
     * Menu item ids are district ids, so a click can be turned back into a District through
     * setSelectedDistrict.
     */
    private fun configureDistrictPopup() {
        district.setOnClickListener {
            val popup = PopupMenu(activity, it)
            for (dist in dropDownUtil.districts) {
                popup.menu.add(Menu.FIRST, dist.id, Menu.FIRST, dist.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                district.text = item.title
                setSelectedDistrict(item.itemId)
                // Unticking the blocks clears the previous district's blocks, GPUs and wards and
                // their tags; only the new district's blocks are offered.
                selectBlock.isChecked = false
                availableBlocks.clear()
                // The chosen district must carry a non-null blocks list.
                for (block in selectedDistrict!!.blocks!!) {
                    availableBlocks.add(block)
                }
                configureBlockupPopup()
                true
            }
        }
    }

    /**
     * Linear search by id. When no district matches, selectedDistrict keeps its previous value.
     */
    private fun setSelectedDistrict(districtId: Int) {
        for (dist in dropDownUtil.districts) {
            if (dist.id == districtId) {
                selectedDistrict = dist
                break;
            }
        }
    }

    /**
     * Looks the id up among the selected district's blocks, then adds the first match to
     * selectedBlocks and shows its tag. Both selectedDistrict and its blocks list must be
     * non-null.
     */
    private fun setSelectedBlock(blockId: Int) {
        for (block in selectedDistrict?.blocks!!) {
            if (block.id == blockId) {
                selectedBlocks.add(block)
                addBlockView(block)
                break;
            }
        }
    }

    /**
     * Same lookup as setSelectedBlock, but it only fills availableBlocks and adds no tag.
     */
    private fun setAvailableBlock(blockId: Int) {
        for (block in selectedDistrict?.blocks!!) {
            if (block.id == blockId) {
                availableBlocks.add(block)
                break;
            }
        }
    }

    /**
     * The break only ends the current block's GPU loop, so a GPU id found in two available blocks
     * is added once per block. Every available block needs a non-null gpus list.
     */
    private fun setAvailableGpu(gpuId: Int) {
        for (block in availableBlocks) {
            for (gpu in block.gpus!!) {
                if (gpu.id == gpuId) {
                    availableGpus.add(gpu)
                    break
                }
            }
        }
    }

    /**
     * Searches availableBlocks, so it finds nothing until that list has been filled.
     */
    private fun setSelectedGpu(gpuId: Int) {
        for (block in availableBlocks) {
            for (gpu in block.gpus!!) {
                if (gpu.id == gpuId) {
                    selectedGPUs.add(gpu)
                    addGpuView(gpu)
                    break
                }
            }
        }
    }


    /**
     * There is no break here, so every ward with this id in every available GPU is added.
     */
    private fun setAvailableWard(wardId: Int) {
        for (gpu in availableGpus) {
            for (ward in gpu.wards!!) {
                if (ward.id == wardId) {
                    availableWards.add(ward)
                }
            }
        }
    }

    /**
     * Inflates one tag, labels it with the block name and appends it to blockParent. Its delete
     * button hides the tag instead of removing the view. It drops the block, clears every selected
     * and available GPU and ward along with their tags, then rebuilds availableGpus from the
     * blocks that remain. With blocks A and B selected, deleting A leaves only B's GPUs available
     * and nothing selected below block level.
     */
    private fun addBlockView(block: Block) {
        blockParent.visibility = View.VISIBLE
        blockHorizontalView.visibility = View.VISIBLE
        val parentView = getParentView()
        val blockNameText: TextView? = parentView?.findViewById(R.id.text)
        val delete: View? = parentView?.findViewById(R.id.delete)
        blockNameText?.text = block.name
        blockParent.addView(parentView)
        val tagParent = parentView?.findViewById<View>(R.id.tagParent)
        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE
            selectedBlocks.remove(block)
            selectedGPUs.clear()
            selectedWards.clear()
            if (gpuParent.childCount > 0) gpuParent.removeAllViews()
            if (wardParent.childCount > 0) wardParent.removeAllViews()
            availableGpus.clear()
            availableWards.clear()
            for (remainingBlock in selectedBlocks) {
                for (gpu in remainingBlock.gpus!!) {
                    availableGpus.add(gpu)
                }
            }
        }
    }

    /**
     * GPU tag. Its delete button drops the GPU, clears all wards and their tags, and rebuilds
     * availableWards from the GPUs that remain.
     */
    private fun addGpuView(gpu: GPU) {
        gpuParent.visibility = View.VISIBLE
        gpuHorizontalView.visibility = View.VISIBLE
        val parentView = getParentView()
        val blockNameText: TextView? = parentView?.findViewById(R.id.text)
        val delete: View? = parentView?.findViewById(R.id.delete)
        blockNameText?.text = gpu.name
        gpuParent.addView(parentView)
        val tagParent = parentView?.findViewById<View>(R.id.tagParent)
        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE
            selectedGPUs.remove(gpu)
            if (wardParent.childCount > 0) wardParent.removeAllViews()
            availableWards.clear()
            selectedWards.clear()
            for (remainingGpu in selectedGPUs) {
                for (ward in remainingGpu.wards!!) {
                    availableWards.add(ward)
                }
            }
        }
    }

    /**
     * Ward tag. Its delete button only hides the tag and removes the ward from selectedWards.
     */
    private fun addWardView(ward: Ward) {
        wardParent.visibility = View.VISIBLE
        wardHorizontalView.visibility = View.VISIBLE
        val parentView = getParentView()
        val blockNameText: TextView? = parentView?.findViewById(R.id.text)
        val delete: View? = parentView?.findViewById(R.id.delete)
        val tagParent = parentView?.findViewById<View>(R.id.tagParent)
        blockNameText?.text = ward.name
        wardParent.addView(parentView)
        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE
            selectedWards.remove(ward)
        }
    }

    /**
     * The row is inflated without a parent, so its layout params are set here: wrap content with a
     * 10-pixel left margin. Returns null when the fragment has no activity.
     */
    private fun getParentView(): View? {
        val placeRow = activity?.layoutInflater?.inflate(R.layout.listview_row_place, null, false)
        val params =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        params.setMargins(10, 0, 0, 0)
        placeRow?.layoutParams = params
        return placeRow
    }

    /**
     * Chooses the deepest non-empty level of the assignment, in the order wards, GPUs, blocks,
     * then the district alone, and falls back to a free district choice. The levels above the
     * deepest one are fixed as selections with their sections hidden, and only the deepest level
     * gets an add popup.
     */
    private fun setData2(assignedPlace: AssignedPlace2) {
        // Needs the assignment's district, blocks and gpus to be non-null. The block loop must
        // fill availableBlocks first, because the GPU lookups search that list.
        if (assignedPlace.wards != null && assignedPlace.wards?.size!! > 0) {
            setSelectedDistrict(assignedPlace.district?.id!!)
            district.text = selectedDistrict?.name
            blockLayoutParent.visibility = View.GONE
            gpuLayoutParent.visibility = View.GONE
            for (block in assignedPlace.blocks!!) {
                setSelectedBlock(block.id)
                setAvailableBlock(block.id)
            }
            for (gpu in assignedPlace.gpus!!) {
                setAvailableGpu(gpu.id)
                setSelectedGpu(gpu.id)
            }
            for (ward in assignedPlace.wards!!) {
                setAvailableWard(ward.id)
            }
            // The popup lists the assignment's own ward objects, while a pick is resolved by id in
            // availableWards.
            configureWardPopup(assignedPlace.wards!!)
        } else if (assignedPlace.gpus != null && assignedPlace.gpus?.size!! > 0) {
            blockLayoutParent.visibility = View.GONE
            setSelectedDistrict(assignedPlace.district?.id!!)
            district.text = selectedDistrict?.name
            for (block in assignedPlace.blocks!!) {
                setAvailableBlock(block.id)
                setSelectedBlock(block.id)
            }
            for (gpu in assignedPlace.gpus!!) {
                setAvailableGpu(gpu.id)
            }
            configureGpuPopup()

        } else if (assignedPlace.blocks != null && assignedPlace.blocks?.size!! > 0) {

            // The district is looked up in dropDownUtil first, because setAvailableBlock reads its
            // blocks.
            setSelectedDistrict(assignedPlace.district?.id!!)
            for (block in assignedPlace.blocks!!) {
                setAvailableBlock(block.id)
            }
            configureBlockupPopup()
            // This runs after the block lookups and replaces selectedDistrict with the
            // assignment's own District object, which is what submit then sends.
            displayAssignedDistrict(assignedPlace.district)


        } else if (assignedPlace.district != null) {
            setSelectedDistrict(assignedPlace.district?.id!!)
            // The district's own list is assigned, not a copy, so any change to availableBlocks
            // also changes selectedDistrict.blocks.
            availableBlocks = selectedDistrict?.blocks!!
            configureBlockupPopup()
            district.text = assignedPlace.district?.name

        } else {
            // No assignment level is set, so the district is chosen from the full dropdown list.
            district.text = "Select District"
            configureDistrictPopup()
        }

    }

    /**
     * Shows the given district's name and makes that object the selection, with no lookup in
     * dropDownUtil.
     */
    fun displayAssignedDistrict(district: District?) {
        this.district.text = district?.name
        selectedDistrict = district
    }

    /**
     * Shows the block section and wires the select box. Each tick sets a fresh click listener on
     * addBlock, which replaces the previous one.
     */
    private fun configureBlockupPopup() {
        blockLayoutParent.visibility = View.VISIBLE
        selectBlock.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                blockHorizontalView.visibility = View.VISIBLE
                blockParent.visibility = View.VISIBLE
                addBlock.visibility = View.VISIBLE
                selectBlock.setBackgroundResource(R.drawable.edittext_rounded)
                blockLayoutParent.setBackgroundResource(R.drawable.block_background)
                addBlock.setOnClickListener {
                    // The popup is anchored to the select box, not to the add button.
                    val popup = PopupMenu(activity, buttonView)
                    for (block in availableBlocks) {
                        popup.menu.add(Menu.FIRST, block.id, Menu.FIRST, block.name)
                    }
                    popup.show()
                    popup.setOnMenuItemClickListener { item ->
                        for (block in availableBlocks) {
                            if (block.id == item.itemId) {
                                selectedBlocks.add(block)
                            }
                        }
                        // The tag is built for the last entry in selectedBlocks, which is the
                        // block just appended when an id matched.
                        addBlockView(selectedBlocks[selectedBlocks.size - 1])
                        // availableGpus is rebuilt from all selected blocks, and configureGpuPopup
                        // is wired again so the GPU section becomes visible.
                        availableGpus.clear()
                        for (block in selectedBlocks) {
                            for (gpu in block.gpus!!) {
                                availableGpus.add(gpu)
                            }

                        }
                        configureGpuPopup()
                        true
                    }
                }
            } else {
                // Hides all three rows. Resetting the GPU and ward boxes fires their own listeners
                // when they were ticked, and those listeners clear their lists and GPU tags.
                toggleGpuView(false)
                toggleBlockView(false)
                toogleWardView(false)
                selectGpu.isChecked = false
                selectWard.isChecked = false
                selectGpu.visibility = View.GONE
                selectWard.visibility = View.GONE
                selectedBlocks.clear()
                selectedGPUs.clear()
                selectedWards.clear()
                if (blockParent.childCount > 0) {
                    blockParent.removeAllViews()
                }
            }

        };
    }

    /**
     * Hiding clears the backgrounds and hides the tag row and add button, but leaves
     * wardLayoutParent itself visible.
     */
    private fun toogleWardView(show: Boolean) {
        if (show) {
            wardHorizontalView.visibility = View.VISIBLE
            selectWard.setBackgroundResource(R.drawable.edittext_rounded)
            wardLayoutParent.visibility = View.VISIBLE
            wardLayoutParent.setBackgroundResource(R.drawable.block_background)
            addWard.visibility = View.VISIBLE
            wardParent.visibility = View.VISIBLE
        } else {
            wardHorizontalView.visibility = View.GONE
            selectWard.setBackgroundResource(0)
            wardLayoutParent.setBackgroundResource(0)
            addWard.visibility = View.GONE
            wardParent.visibility = View.GONE
        }
    }

    /**
     * Same pattern for the GPU level. Hiding leaves gpuLayoutParent visible.
     */
    private fun toggleGpuView(show: Boolean) {
        if (show) {
            gpuHorizontalView.visibility = View.VISIBLE
            gpuLayoutParent.visibility = View.VISIBLE
            selectGpu.setBackgroundResource(R.drawable.edittext_rounded)
            gpuLayoutParent.setBackgroundResource(R.drawable.block_background)
            addGPU.visibility = View.VISIBLE
            gpuParent.visibility = View.VISIBLE
        } else {
            gpuHorizontalView.visibility = View.GONE
            selectGpu.setBackgroundResource(0)
            gpuLayoutParent.setBackgroundResource(0)
            addGPU.visibility = View.GONE
            gpuParent.visibility = View.GONE
        }

    }


    /**
     * Same pattern for the block level. Hiding leaves blockLayoutParent visible.
     */
    private fun toggleBlockView(show: Boolean) {
        if (show) {
            blockHorizontalView.visibility = View.VISIBLE
            selectBlock.setBackgroundResource(R.drawable.edittext_rounded)
            blockLayoutParent.visibility = View.VISIBLE
            blockLayoutParent.setBackgroundResource(R.drawable.block_background)
            addBlock.visibility = View.VISIBLE
            blockParent.visibility = View.VISIBLE
        } else {
            blockHorizontalView.visibility = View.GONE
            selectBlock.setBackgroundResource(0)
            blockLayoutParent.setBackgroundResource(0)
            addBlock.visibility = View.GONE
            blockParent.visibility = View.GONE
        }
    }

    /**
     * Reveals the GPU select box and wires it. A pick follows the same path as the block popup,
     * one level down.
     */
    private fun configureGpuPopup() {
        selectGpu.visibility = View.VISIBLE
        gpuLayoutParent.visibility = View.VISIBLE
        selectGpu.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                selectGpu.setBackgroundResource(R.drawable.edittext_rounded)
                gpuLayoutParent.setBackgroundResource(R.drawable.gpu_background)
                addGPU.visibility = View.VISIBLE
                addGPU.setOnClickListener {
                    val popup = PopupMenu(activity, buttonView)
                    for (gpu in availableGpus) {
                        popup.menu.add(Menu.FIRST, gpu.id, Menu.FIRST, gpu.name)
                    }
                    popup.show()
                    popup.setOnMenuItemClickListener { item ->
                        for (gpu in availableGpus) {
                            if (item.itemId == gpu.id) {
                                selectedGPUs.add(gpu)
                            }
                        }
                        addGpuView(selectedGPUs[selectedGPUs.size - 1])
                        availableWards.clear()
                        for (gpu in selectedGPUs) {
                            for (ward in gpu.wards!!) {
                                availableWards.add(ward)
                            }
                        }
                        // availableWards itself is passed, so the ward menu reflects every later
                        // refill of that list.
                        configureWardPopup(availableWards)
                        true
                    }
                }
            } else {
                // Unticking clears GPUs and wards and empties gpuParent. Resetting the ward box
                // lets its listener empty wardParent.
                selectWard.isChecked = false
                selectWard.visibility = View.GONE
                toogleWardView(false)
                toggleGpuView(false)
                selectedGPUs.clear()
                selectedWards.clear()
                if (gpuParent.childCount > 0) {
                    gpuParent.removeAllViews()
                }
            }
        }

    }

    /**
     * The menu is built from wards, while a pick is matched by id against availableWards.
     */
    private fun configureWardPopup(wards: ArrayList<Ward>) {
        wardLayoutParent.visibility = View.VISIBLE
        selectWard.visibility = View.VISIBLE
        selectWard.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {

                wardLayoutParent.visibility = View.VISIBLE
                wardLayoutParent.setBackgroundResource(R.drawable.ward_background)
                selectWard.setBackgroundResource(R.drawable.edittext_rounded)
                addWard.visibility = View.VISIBLE
                addWard.setOnClickListener {
                    val popup = PopupMenu(activity, buttonView)
                    for (ward in wards) {
                        popup.menu.add(Menu.FIRST, ward.id, Menu.FIRST, ward.name)
                    }
                    popup.show()
                    popup.setOnMenuItemClickListener { item ->
                        for (ward in availableWards) {
                            if (item.itemId == ward.id) {
                                selectedWards.add(ward)
                            }
                        }
                        addWardView(selectedWards[selectedWards.size - 1])
                        true
                    }
                }
            } else {
                // Setting isChecked to false inside its own unchecked branch changes nothing, so
                // the listener does not fire again.
                selectWard.isChecked = false
                selectedWards.clear()
                toogleWardView(false)
                if (wardParent.childCount > 0) {
                    wardParent.removeAllViews()
                }
            }

        }
    }

    /**
     * Opens on today's date and caps the picker at the current moment, so future days can't be
     * chosen. The view shows day, month name and year, while the stored field, chosen by the
     * view's id, gets a zero-padded dd-MM-yyyy string.
     */
    private fun showDatePickerDialog(textView: TextView) {
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val currentDateMillis = System.currentTimeMillis()
        val datePickerDialog = DatePickerDialog(
            requireActivity(),
            { _, selectedYear, selectedMonth, selectedDay ->
                var monthNumber = selectedMonth + 1
                val selectedDate =
                    "$selectedDay ${Constants.getMonthName(monthNumber)}, $selectedYear"
                textView.text = selectedDate
                if (textView.id == R.id.startDate) {
                    val fDay = String.format("%02d", selectedDay)
                    val fMonth = String.format("%02d", monthNumber)
                    selectedStartDate = "$fDay-$fMonth-$selectedYear"
                } else if (textView.id == R.id.endDate) {
                    val fDay = String.format("%02d", selectedDay)
                    val fMonth = String.format("%02d", monthNumber)
                    selectedEndDate = "$fDay-$fMonth-$selectedYear"
                }
            },
            year,
            month,
            day
        )
        datePickerDialog.datePicker.maxDate = currentDateMillis
        datePickerDialog.show()
    }

    /**
     * onSet receives the built Filter and the view ids of the ticked report-type boxes.
     */
    interface OnFilterDataSetListener {
        fun onSet(filter: Filter, radioButtons: ArrayList<Int>)
    }
}
