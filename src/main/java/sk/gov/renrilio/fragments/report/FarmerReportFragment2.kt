/*
 * Builds a report filter form in which a user narrows a district down to blocks, GPUs and wards,
 * can set a date range, and ticks report types, then hands the result to a listener held in the
 * companion object. When the view is created, a place assignment stored as JSON in shared
 * preferences decides where the form starts: setData2 preselects the assigned levels and wires
 * only the pickers below them, and without an assignment the district picker is wired. Each
 * level's picker fills a selected list from an available list, draws a removable tag, and rebuilds
 * the next level's available list from everything selected so far, so blocks feed GPUs and GPUs
 * feed wards. Unticking a level's checkbox clears that level and every level beneath it. The
 * submit button checks the district, the role's own level and the dates before building a Filter
 * of single-level copies.
 */
package sk.gov.renrilio.fragments.report

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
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

import java.util.ArrayList
import java.util.Calendar

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.util.DropDownUtil

/**
 * Holds all picker state in fields. The selected lists are what submit sends, and the available
 * lists are the menu sources for each level's add button, refilled whenever a level above them
 * changes.
 */
class FarmerReportFragment2 : Fragment() {
    /**
     * Set only when shared preferences hold an assignment; reading it before then throws, since it
     * is lateinit.
     */
    lateinit var assignedPlace: AssignedPlace2
    /**
     * Null until a district is picked or assigned, and submit refuses to deliver a filter while it
     * is null. setSelectedBlock and setAvailableBlock search its block list.
     */
    var selectedDistrict: District? = null
    lateinit var selectBlock: CheckBox
    lateinit var selectGpu: CheckBox
    lateinit var selectWard: CheckBox
    lateinit var district: TextView
    lateinit var blockParent: LinearLayout
    lateinit var gpuParent: LinearLayout
    lateinit var wardParent: LinearLayout
    lateinit var dropDownUtil: DropDownUtil
    lateinit var startDate: TextView
    lateinit var endDate: TextView
    lateinit var addWard: ImageView
    lateinit var addGPU: ImageView
    lateinit var addBlock: ImageView
    lateinit var blockLayoutParent: RelativeLayout
    lateinit var gpuLayoutParent: RelativeLayout
    lateinit var wardLayoutParent: RelativeLayout
    lateinit var blockHorizontalView: HorizontalScrollView
    lateinit var gpuHorizontalView: HorizontalScrollView
    lateinit var wardHorizontalView: HorizontalScrollView
    /**
     * Tags on screen and the submitted places come from these lists. The same place can appear
     * twice if it is picked twice, because the pick handlers do not check for duplicates.
     */
    var selectedBlocks = ArrayList<Block>()
    var selectedGPUs = ArrayList<GPU>()
    var selectedWards = ArrayList<Ward>()
    /**
     * availableGpus is rebuilt from the gpus of every selected block, and availableWards from the
     * wards of every selected GPU, so each lists only children of the current selections.
     */
    var availableBlocks = ArrayList<Block>()
    var availableGpus = ArrayList<GPU>()
    var availableWards = ArrayList<Ward>()
    lateinit var dateParent: LinearLayout
    lateinit var submit: Button
    lateinit var checkBox: CheckBox
    lateinit var progressBar: ProgressBar
    /**
     * Kept as zero-padded dd-MM-yyyy text by showDatePickerDialog; null until that field has been
     * picked.
     */
    var selectedStartDate: String? = null
    var selectedEndDate: String? = null
    lateinit var farmerRadio: CheckBox
    lateinit var cropRadio: CheckBox
    lateinit var benefitRadio: CheckBox
    lateinit var pisRadio: CheckBox
    lateinit var landRadio: CheckBox
    /**
     * Filled in onViewCreated in the order farmer, crop, benefit, pis, land, and submit walks it
     * in that order, so the ids it delivers follow the same order.
     */
    var radioButtons: ArrayList<CheckBox> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated without being attached; the fragment manager adds the returned view
        // to the container.
        return inflater.inflate(R.layout.fragment_farmer_report_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dropDownUtil = DropDownUtil(activity)
        progressBar = view.findViewById(R.id.progressBar)
        district = view.findViewById(R.id.district)
        farmerRadio = view.findViewById(R.id.farmerRadio)
        cropRadio = view.findViewById(R.id.cropRadio)
        benefitRadio = view.findViewById(R.id.benefitRadio)
        pisRadio = view.findViewById(R.id.pisRadio)
        landRadio = view.findViewById(R.id.landRadio)
        // These are checkboxes, so several report types can be ticked at once. Farmer is ticked by
        // default but can be unticked, which leaves the id list sent on submit empty.
        radioButtons.add(farmerRadio)
        radioButtons.add(cropRadio)
        radioButtons.add(benefitRadio)
        radioButtons.add(pisRadio)
        radioButtons.add(landRadio)
        farmerRadio.isChecked = true
        blockLayoutParent = view.findViewById<RelativeLayout>(R.id.blockLayoutParent)
        gpuLayoutParent = view.findViewById<RelativeLayout>(R.id.gpuLayoutParent)
        wardLayoutParent = view.findViewById<RelativeLayout>(R.id.wardLayoutParent)
        blockHorizontalView = view.findViewById<HorizontalScrollView>(R.id.blockHorizontalView)
        gpuHorizontalView = view.findViewById<HorizontalScrollView>(R.id.gpuHorizontalView)
        wardHorizontalView = view.findViewById<HorizontalScrollView>(R.id.wardHorizontalView)
        selectBlock = view.findViewById(R.id.selectBlock)
        selectGpu = view.findViewById(R.id.selectGpus)
        selectWard = view.findViewById(R.id.selectWards)
        checkBox = view.findViewById(R.id.checkbox)
        startDate = view.findViewById(R.id.startDate)
        endDate = view.findViewById(R.id.endDate)
        dateParent = view.findViewById(R.id.dateParent)
        submit = view.findViewById(R.id.viewReport)
        blockParent = view.findViewById(R.id.blockParent)
        gpuParent = view.findViewById(R.id.gpuParent)
        wardParent = view.findViewById(R.id.wardParent)
        // All three place rows start hidden. configureBlockupPopup, configureGpuPopup and
        // configureWardPopup make their rows visible once that level becomes pickable.
        blockLayoutParent.setVisibility(View.GONE)
        gpuLayoutParent.setVisibility(View.GONE)
        wardLayoutParent.setVisibility(View.GONE)
        addWard = view.findViewById<ImageView>(R.id.addWard)
        addGPU = view.findViewById<ImageView>(R.id.addGpu)
        addBlock = view.findViewById<ImageView>(R.id.addBlock)
        // The add icons stay hidden until their level's checkbox is ticked, and their click
        // listeners are set only at that point.
        addWard.setVisibility(View.GONE)
        addGPU.setVisibility(View.GONE)
        addBlock.setVisibility(View.GONE)
        view.findViewById<View>(R.id.close).setOnClickListener { v: View? -> }
        // Hiding the date fields does not clear dates already picked; they go into the filter
        // only while the box is ticked.
        checkBox.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                dateParent.setVisibility(View.VISIBLE)
            } else {
                dateParent.setVisibility(View.GONE)
            }
        }
        startDate.setOnClickListener { v: View? ->
            showDatePickerDialog(
                startDate
            )
        }
        endDate.setOnClickListener { v: View? -> showDatePickerDialog(endDate) }
        submit.setOnClickListener {
            var validated = true
            var filterDistrict = selectedDistrict
            // Date completeness blocks submission only when the date checkbox is ticked; the three
            // roles named below are checked for it after their own place check.
            var areDatesNulls = false
            // Either date on its own counts as missing, because a range needs both.
            if (selectedStartDate == null || selectedEndDate == null) {
                areDatesNulls = true
            }
            // The listener is a companion field shared by every instance. While it is null, a tap
            // on submit does nothing at all, not even a toast.
            if (onfilterSetListener != null) {
                if (selectedDistrict == null) {
                    validated = false
                    Toast.makeText(activity, "District not selected", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    // Each role has to pick at least one place on its own level
                    when (Constants.SELECTED_ROLE) {
                        "ROLE_BLOCK_OFFICER" -> if (selectedBlocks.size < 1) {
                            validated = false
                            Toast.makeText(
                                activity,
                                "Select atleast one block",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        "ROLE_FIELD_OFFICER" -> if (selectedGPUs.size < 1) {
                            validated = false
                            Toast.makeText(
                                activity,
                                "Select atleast one GPU",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        "ROLE_DATA_ENTRY" -> if (selectedWards.size < 1) {
                            validated = false
                            Toast.makeText(
                                activity,
                                "Select atleast one Ward",
                                Toast.LENGTH_SHORT
                            ).show()
                        }

                        else -> if (checkBox.isChecked && areDatesNulls) {
                            // Unlike the three roles above, the date check here also decides
                            // whether the district is stripped. A failed check skips the copy and
                            // leaves filterDistrict as the full selected district.
                            validated = false
                            Toast.makeText(
                                activity,
                                "Both start and end date has to be selected",
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // For roles outside the three named ones, once the date check passes,
                            // the district is sent without its block tree, as a copy made here.
                            filterDistrict = selectedDistrict!!.copy(blocks = null)
                        }
                    }
                }
                // This catches incomplete dates for the three named roles. For other roles,
                // validated is already false when dates are incomplete, so the toast shows only
                // once.
                if (validated && checkBox.isChecked && areDatesNulls) {
                    validated = false
                    Toast.makeText(
                        activity,
                        "Both start and end date has to be selected",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // Copies without their child lists go into the filter, so each selected place
                // reaches the listener as a single level, not a nested tree, while the form's own
                // blocks and GPUs keep their lists.
                // The filter is built even when validation failed, but it is only delivered when
                // validation passed.
                val filter = Filter()
                // For the three named roles this is selectedDistrict itself, blocks included; only
                // the else branch above replaced it with a copy.
                filter.district = filterDistrict
                filter.blocks = ArrayList(selectedBlocks.map { it.copy(gpus = null) })
                filter.gpus = ArrayList(selectedGPUs.map { it.copy(wards = null) })
                filter.wards = selectedWards
                filter.startDate = if (checkBox.isChecked) selectedStartDate else null
                filter.endDate = if (checkBox.isChecked) selectedEndDate else null
                // districts is always null here, so the single district field is the only district
                // the filter carries.
                filter.districts = null
                if (validated) {
                    // Collects the view ids of the ticked report types. For example, ticking crop
                    // and land yields the cropRadio id followed by the landRadio id.
                    val checkedRadioIds = ArrayList<Int>()
                    for (radioButton in radioButtons) {
                        if (radioButton.isChecked) {
                            checkedRadioIds.add(radioButton.getId())
                        }
                    }
                    if (onfilterSetListener != null) {
                        onfilterSetListener!!.onSet(filter, checkedRadioIds)
                    }
                }
            }
        }
        dropDownUtil = DropDownUtil(activity)
        // Without an activity the preference is not read, and the code takes the same path as when
        // no assignment is saved.
        var assignedPlaceJson: String? = null
        val currentActivity = activity
        if (currentActivity != null) assignedPlaceJson =
            SharedPref.getString(currentActivity, "assignedPlace")
        if (assignedPlaceJson != null) {
            val gson = Gson()
            // The parsed assignment is kept in the field, and its most specific filled level
            // decides which pickers setData2 wires.
            assignedPlace = gson.fromJson(assignedPlaceJson, AssignedPlace2::class.java)
            setData2(assignedPlace)
        } else {
            configureDistrictPopup()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    private fun toggleRadio(selectedRadio: RadioButton) {
        for (button in radioButtons) {
            button.isChecked = false
        }
        selectedRadio.isChecked = true
    }

    /**
     * Wires only the district field. Each popup item uses the district's id as its item id, and
     * setSelectedDistrict resolves that id back to the object in dropDownUtil's list.
     */
    private fun configureDistrictPopup() {
        district.setOnClickListener { v ->
            val popupMenu = PopupMenu(activity, v)
            for (dist in dropDownUtil.districts) {
                popupMenu.getMenu()
                    .add(Menu.FIRST, dist.id, Menu.FIRST, dist.name)
            }
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                district.setText(item.getTitle())
                setSelectedDistrict(item.getItemId())
                // Unticking the blocks clears the previous district's blocks, GPUs and wards and
                // their tags, so only the new district's blocks are offered. Throws if the chosen
                // district has no block list.
                selectBlock.setChecked(false)
                availableBlocks.clear()
                for (block in selectedDistrict!!.blocks!!) {
                    availableBlocks.add(block)
                }
                // Registers the block checkbox listener again, so the block row becomes visible
                // and pickable for the new district.
                configureBlockupPopup()
                true
            }
        }
    }

    /**
     * Searches linearly for the first district with this id. If none matches, selectedDistrict
     * keeps its previous value, which may be null.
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
     * Looks the id up in the selected district's own block list, adds the first match to
     * selectedBlocks and draws its tag; an unknown id adds nothing. Throws when selectedDistrict
     * or its block list is null.
     */
    private fun setSelectedBlock(blockId: Int) {
        for (block in (if (selectedDistrict != null) selectedDistrict!!.blocks else null)!!) {
            if (block.id == blockId) {
                selectedBlocks.add(block)
                addBlockView(block)
                break
            }
        }
    }

    /**
     * Uses the same lookup as setSelectedBlock, but only adds the match to availableBlocks and
     * draws no tag.
     */
    private fun setAvailableBlock(blockId: Int) {
        for (block in (if (selectedDistrict != null) selectedDistrict!!.blocks else null)!!) {
            if (block.id == blockId) {
                availableBlocks.add(block)
                break
            }
        }
    }

    /**
     * Searches the gpus of every available block. The break leaves only the inner loop, so a GPU
     * id found under two blocks is added once per block. Throws on any available block whose gpu
     * list is null, since every block is visited.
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
     * Works like setAvailableGpu but adds each match to selectedGPUs and draws a tag for it. It
     * therefore depends on availableBlocks already holding the assigned blocks.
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
     * Has no break, so every ward with this id under any available GPU is added, once per GPU that
     * holds it. Throws on an available GPU whose ward list is null.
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
     * Draws one removable tag in the block row. parentView is read once here because every read of
     * that property inflates a new row, and the text, delete icon and tag must all come from the
     * same row.
     */
    private fun addBlockView(block: Block) {
        blockParent.setVisibility(View.VISIBLE)
        blockHorizontalView.setVisibility(View.VISIBLE)
        val parent = parentView
        val textView = parent?.findViewById<TextView>(R.id.text)
        val deleteIcon = parent?.findViewById<View>(R.id.delete)
        textView?.setText(block.name)
        blockParent.addView(parent)
        val pickedBlock = parent?.findViewById<View>(R.id.tagParent)
        // Deleting hides the tag rather than removing its view, and remove drops the first element
        // equal to the block. It then resets everything below: GPU and ward selections and tags
        // are dropped, and availableGpus is rebuilt from the blocks still selected. availableWards
        // stays empty until a GPU is picked again. Example: with blocks A and B selected, deleting
        // A leaves availableGpus holding only B's GPUs.
        deleteIcon?.setOnClickListener { v: View? ->
            pickedBlock?.visibility = View.GONE
            selectedBlocks.remove(block)
            selectedGPUs.clear()
            selectedWards.clear()
            if (gpuParent.getChildCount() > 0) {
                gpuParent.removeAllViews()
            }
            if (wardParent.getChildCount() > 0) {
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

    private fun addGpuView(gpu: GPU) {
        gpuParent.setVisibility(View.VISIBLE)
        gpuHorizontalView.setVisibility(View.VISIBLE)
        val parent = parentView
        val textView = parent?.findViewById<TextView>(R.id.text)
        val deleteIcon = parent?.findViewById<View>(R.id.delete)
        textView?.setText(gpu.name)
        gpuParent.addView(parent)
        val pickedGpu = parent?.findViewById<View>(R.id.tagParent)
        // Deleting a GPU hides its tag, drops it from selectedGPUs, clears every ward selection
        // and tag, and rebuilds availableWards from the GPUs still selected. A ward menu that was
        // handed availableWards reads this same list object, so its next opening shows the rebuilt
        // wards.
        deleteIcon?.setOnClickListener { v: View? ->
            pickedGpu?.visibility = View.GONE
            selectedGPUs.remove(gpu)
            if (wardParent.getChildCount() > 0) {
                wardParent.removeAllViews()
            }
            availableWards.clear()
            selectedWards.clear()
            for (gpu in selectedGPUs) {
                for (ward in gpu.wards!!) {
                    availableWards.add(ward)
                }
            }
        }
    }

    /**
     * Wards are the lowest level, so deleting one only hides its tag and removes that ward from
     * selectedWards.
     */
    private fun addWardView(ward: Ward) {
        wardParent.setVisibility(View.VISIBLE)
        wardHorizontalView.setVisibility(View.VISIBLE)
        val parent = parentView
        val textView = parent?.findViewById<TextView>(R.id.text)
        val deleteIcon = parent?.findViewById<View>(R.id.delete)
        val pickedWard = parent?.findViewById<View>(R.id.tagParent)
        textView?.setText(ward.name)
        wardParent.addView(parent)
        deleteIcon?.setOnClickListener { v: View? ->
            pickedWard?.visibility = View.GONE
            selectedWards.remove(ward)
        }
    }

    // Inflates a fresh tag row for a picked place
    private val parentView: View?
        private get() {
            // Stays null without an activity, and callers then skip setting text and listeners
            // through safe calls.
            var parent: View? = null
            if (activity != null) {
                val inflater = activity!!.getLayoutInflater()
                if (inflater != null) {
                    parent = inflater.inflate(R.layout.listview_row_place, null, false)
                }
            }
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Margins are in pixels: the 10 on the left spaces consecutive tags in the horizontal
            // row, with none on the other sides.
            params.setMargins(10, 0, 0, 0)
            parent?.setLayoutParams(params)
            return parent
        }

    // Sets the filter up from the most specific level of the saved assignment
    private fun setData2(assignedPlace: AssignedPlace2) {
        // Ward level: blocks and GPUs are preselected as tags with their row layouts hidden, and
        // only wards are left to pick. Blocks must be registered before GPUs, and GPUs before
        // wards, because setAvailableGpu and setSelectedGpu search availableBlocks and
        // setAvailableWard searches availableGpus.
        if (assignedPlace.wards != null && assignedPlace.wards?.size!! > 0) {
            setSelectedDistrict(assignedPlace.district?.id!!)
            district.text = if (selectedDistrict != null) selectedDistrict!!.name else null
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
            configureWardPopup(assignedPlace.wards!!)
        } else if (assignedPlace.gpus != null && assignedPlace.gpus?.size!! > 0) {
            blockLayoutParent.visibility = View.GONE
            setSelectedDistrict(assignedPlace.district?.id!!)
            district.text = if (selectedDistrict != null) selectedDistrict!!.name else null
            for (block in assignedPlace.blocks!!) {
                setAvailableBlock(block.id)
                setSelectedBlock(block.id)
            }
            for (gpu in assignedPlace.gpus!!) {
                setAvailableGpu(gpu.id)
            }
            configureGpuPopup()
        } else if (assignedPlace.blocks != null && assignedPlace.blocks?.size!! > 0) {
            setSelectedDistrict(assignedPlace.district?.id!!)
            for (block in assignedPlace.blocks!!) {
                setAvailableBlock(block.id)
            }
            configureBlockupPopup()
            displayAssignedDistrict(assignedPlace.district)
        } else if (assignedPlace.district != null) {
            setSelectedDistrict(assignedPlace.district!!.id)
            availableBlocks = (if (selectedDistrict != null) selectedDistrict!!.blocks else null)!!
            configureBlockupPopup()
            district.text = assignedPlace.district!!.name
        } else {
            district.text = "Select District"
            configureDistrictPopup()
        }
    }

    /**
     * Sets both the shown name and selectedDistrict to the given object, and null clears both. No
     * block lists are touched.
     */
    fun displayAssignedDistrict(dist: District?) {
        district.text = if (dist != null) dist.name else null
        selectedDistrict = dist
    }

    /**
     * Makes the block row visible and registers the block checkbox listener. It is called again
     * after each district change, and the new registration replaces the old one.
     */
    private fun configureBlockupPopup() {
        blockLayoutParent.setVisibility(View.VISIBLE)
        selectBlock.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                blockHorizontalView.setVisibility(View.VISIBLE)
                blockParent.setVisibility(View.VISIBLE)
                addBlock.setVisibility(View.VISIBLE)
                selectBlock.setBackgroundResource(R.drawable.edittext_rounded)
                blockLayoutParent.setBackgroundResource(R.drawable.block_background)
                // The menu is anchored on the checkbox and lists availableBlocks by id. A pick
                // adds every available block with that id, tags the last selected entry, rebuilds
                // availableGpus from all selected blocks and wires the GPU checkbox again.
                // Example: with blocks A and B selected, availableGpus becomes A's GPUs followed
                // by B's.
                addBlock.setOnClickListener { v: View? ->
                    val popupMenu = PopupMenu(activity, buttonView)
                    for (block in availableBlocks) {
                        popupMenu.getMenu()
                            .add(Menu.FIRST, block.id, Menu.FIRST, block.name)
                    }
                    popupMenu.show()
                    popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                        for (block in availableBlocks) {
                            if (block.id == item.getItemId()) {
                                selectedBlocks.add(block)
                            }
                        }
                        addBlockView(selectedBlocks[selectedBlocks.size - 1])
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
                // Unticking clears all three levels. Unticking the GPU and ward boxes first runs
                // their own listeners when they were ticked and wired, and those listeners drop
                // their tag views; the block tags are removed here.
                toggleGpuView(false)
                toggleBlockView(false)
                toogleWardView(false)
                selectGpu.setChecked(false)
                selectWard.setChecked(false)
                selectGpu.setVisibility(View.GONE)
                selectWard.setVisibility(View.GONE)
                selectedBlocks.clear()
                selectedGPUs.clear()
                selectedWards.clear()
                if (blockParent.getChildCount() > 0) {
                    blockParent.removeAllViews()
                }
            }
        }
    }

    /**
     * These show/hide helpers hide a level by clearing its backgrounds with resource 0. The
     * level's checkbox and outer layout keep their visibility, so the level can be ticked again.
     */
    private fun toogleWardView(show: Boolean) {
        if (show) {
            wardHorizontalView.setVisibility(View.VISIBLE)
            selectWard.setBackgroundResource(R.drawable.edittext_rounded)
            wardLayoutParent.setVisibility(View.VISIBLE)
            wardLayoutParent.setBackgroundResource(R.drawable.block_background)
            addWard.setVisibility(View.VISIBLE)
            wardParent.setVisibility(View.VISIBLE)
        } else {
            wardHorizontalView.setVisibility(View.GONE)
            selectWard.setBackgroundResource(0)
            wardLayoutParent.setBackgroundResource(0)
            addWard.setVisibility(View.GONE)
            wardParent.setVisibility(View.GONE)
        }
    }

    private fun toggleGpuView(show: Boolean) {
        if (show) {
            gpuHorizontalView.setVisibility(View.VISIBLE)
            gpuLayoutParent.setVisibility(View.VISIBLE)
            selectGpu.setBackgroundResource(R.drawable.edittext_rounded)
            gpuLayoutParent.setBackgroundResource(R.drawable.block_background)
            addGPU.setVisibility(View.VISIBLE)
            gpuParent.setVisibility(View.VISIBLE)
        } else {
            gpuHorizontalView.setVisibility(View.GONE)
            selectGpu.setBackgroundResource(0)
            gpuLayoutParent.setBackgroundResource(0)
            addGPU.setVisibility(View.GONE)
            gpuParent.setVisibility(View.GONE)
        }
    }

    private fun toggleBlockView(show: Boolean) {
        if (show) {
            blockHorizontalView.setVisibility(View.VISIBLE)
            selectBlock.setBackgroundResource(R.drawable.edittext_rounded)
            blockLayoutParent.setVisibility(View.VISIBLE)
            blockLayoutParent.setBackgroundResource(R.drawable.block_background)
            addBlock.setVisibility(View.VISIBLE)
            blockParent.setVisibility(View.VISIBLE)
        } else {
            blockHorizontalView.setVisibility(View.GONE)
            selectBlock.setBackgroundResource(0)
            blockLayoutParent.setBackgroundResource(0)
            addBlock.setVisibility(View.GONE)
            blockParent.setVisibility(View.GONE)
        }
    }

    /**
     * Shows the GPU checkbox and row; ticking the box wires the add icon to a menu over
     * availableGpus. Nothing here refills availableGpus, so callers fill it first.
     */
    private fun configureGpuPopup() {
        selectGpu.setVisibility(View.VISIBLE)
        gpuLayoutParent.setVisibility(View.VISIBLE)
        selectGpu.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                selectGpu.setBackgroundResource(R.drawable.edittext_rounded)
                gpuLayoutParent.setBackgroundResource(R.drawable.gpu_background)
                addGPU.setVisibility(View.VISIBLE)
                addGPU.setOnClickListener { v: View? ->
                    val popupMenu = PopupMenu(activity, buttonView)
                    for (gpu in availableGpus) {
                        popupMenu.getMenu()
                            .add(Menu.FIRST, gpu.id, Menu.FIRST, gpu.name)
                    }
                    popupMenu.show()
                    // Each GPU pick rebuilds availableWards from every selected GPU and wires the
                    // ward checkbox again with that same list. For example, with GPUs G1 and G2
                    // selected, the list holds G1's wards followed by G2's.
                    popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                        for (gpu in availableGpus) {
                            if (item.getItemId() == gpu.id) {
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
                        configureWardPopup(availableWards)
                        true
                    }
                }
            } else {
                // Unticking drops the GPU and ward selections. The ward box is unticked and hidden
                // first, so its own listener removes the ward tags before the GPU tags are removed
                // here.
                selectWard.setChecked(false)
                selectWard.setVisibility(View.GONE)
                toogleWardView(false)
                toggleGpuView(false)
                selectedGPUs.clear()
                selectedWards.clear()
                if (gpuParent.getChildCount() > 0) {
                    gpuParent.removeAllViews()
                }
            }
        }
    }

    /**
     * The menu is built from the wards passed in, but a pick is resolved by id against
     * availableWards. In the assigned-ward case, the added ward is therefore the object from the
     * district tree, not the assignment's own entry.
     */
    private fun configureWardPopup(wards: ArrayList<Ward>) {
        wardLayoutParent.setVisibility(View.VISIBLE)
        selectWard.setVisibility(View.VISIBLE)
        selectWard.setOnCheckedChangeListener { buttonView: CompoundButton?, isChecked: Boolean ->
            if (isChecked) {
                wardLayoutParent.setVisibility(View.VISIBLE)
                wardLayoutParent.setBackgroundResource(R.drawable.ward_background)
                selectWard.setBackgroundResource(R.drawable.edittext_rounded)
                addWard.setVisibility(View.VISIBLE)
                addWard.setOnClickListener { v: View? ->
                    val popupMenu = PopupMenu(activity, buttonView)
                    for (ward in wards) {
                        popupMenu.getMenu()
                            .add(Menu.FIRST, ward.id, Menu.FIRST, ward.name)
                    }
                    popupMenu.show()
                    popupMenu.setOnMenuItemClickListener { item: MenuItem ->
                        for (ward in availableWards) {
                            if (item.getItemId() == ward.id) {
                                selectedWards.add(ward)
                            }
                        }
                        addWardView(selectedWards[selectedWards.size - 1])
                        true
                    }
                }
            } else {
                // This branch runs only after the box has turned unticked, so this
                // setChecked(false) call changes nothing and does not re-enter the listener.
                selectWard.setChecked(false)
                selectedWards.clear()
                toogleWardView(false)
                if (wardParent.getChildCount() > 0) {
                    wardParent.removeAllViews()
                }
            }
        }
    }

    /**
     * Opens a picker at today's date that cannot go past the current moment. The chosen date is
     * shown as day, month name and year, and is also stored zero-padded as dd-MM-yyyy in the start
     * or end field, chosen by the view's id.
     */
    private fun showDatePickerDialog(textView: TextView) {
        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val currentTimeMillis = System.currentTimeMillis()
        val datePickerDialog = DatePickerDialog(
            requireActivity(),
            { _: DatePicker?, selectedYear: Int, selectedMonth: Int, selectedDay: Int ->
                val formattedDay: String
                val formattedMonth: String
                var selectedMonth = selectedMonth
                // The picker's month is 0-based, so it is shifted before display and storage. For
                // example, day 5 with selectedMonth 2 is stored as 05-03 followed by the year.
                selectedMonth++
                textView.text =
                    selectedDay.toString() + " " + Constants.getMonthName(selectedMonth) + ", " + selectedYear
                if (textView.getId() == R.id.startDate) {
                    formattedDay = String.format("%02d", selectedDay)
                    formattedMonth = String.format("%02d", selectedMonth)
                    selectedStartDate = "$formattedDay-$formattedMonth-$selectedYear"
                } else if (textView.getId() == R.id.endDate) {
                    formattedDay = String.format("%02d", selectedDay)
                    formattedMonth = String.format("%02d", selectedMonth)
                    selectedEndDate = "$formattedDay-$formattedMonth-$selectedYear"
                }
            }, year, month, day
        )
        datePickerDialog.datePicker.maxDate = currentTimeMillis
        datePickerDialog.show()
    }

    /**
     * Receives the built filter and the view ids of the ticked report-type checkboxes, in
     * radioButtons order.
     */
    interface OnFilterDataSetListener {
        fun onSet(filter: Filter, radioButtons: ArrayList<Int>)
    }

    companion object {
        /**
         * Static, so it outlives any one fragment and is shared by all instances. It must be set
         * before submit for anything to be delivered.
         */
        var onfilterSetListener: OnFilterDataSetListener? = null

        fun setOnFilterDataSetListener(listener: OnFilterDataSetListener) {
            onfilterSetListener = listener
        }
    }
}
