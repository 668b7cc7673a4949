/*
 * Shows a dialog that builds a report Filter from one report type, a district, cascading picks of
 * blocks, GPUs and wards, and an optional date range, then passes the Filter to a listener set
 * through the companion object. On view creation it binds the views and reads an AssignedPlace2
 * JSON string from SharedPref. The deepest filled level of that place decides what is preselected
 * and which lower levels stay open; with no stored place the user picks a district from a popup.
 * Each level's check box installs the popup for its add button, and each pick adds a removable tag
 * and rebuilds the next level's available list. The selected and available lists are shared by
 * popups, tag delete handlers and submit, and the listener must be set before submit is tapped.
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
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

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

class FarmerReportFilter : DialogFragment() {
    /**
     * Set by id from dropDownUtil.districts in setSelectedDistrict, or directly from the stored
     * place in displayAssignedDistrict. Submit stops with a toast while it is null.
     */
    var selectedDistrict: District? = null
    /**
     * The selected lists are what submit copies into the Filter. Each entry normally has a tag
     * view in the matching block, GPU or ward parent layout.
     */
    var selectedBlocks = ArrayList<Block>()
    var selectedGPUs = ArrayList<GPU>()
    var selectedWards = ArrayList<Ward>()
    /**
     * The available lists are what the next add popup offers. They are rebuilt from the selected
     * items of the level above whenever an item at that level is picked or its tag is deleted.
     */
    var availableBlocks = ArrayList<Block>()
    var availableGpus = ArrayList<GPU>()
    var availableWards = ArrayList<Ward>()
    lateinit var progressBar: ProgressBar
    lateinit var district: TextView
    lateinit var gpuParent: LinearLayout
    lateinit var blockParent: LinearLayout
    lateinit var wardParent: LinearLayout
    lateinit var checkBox: CheckBox
    lateinit var startDate: TextView
    lateinit var endDate: TextView
    lateinit var dateParent: LinearLayout
    /**
     * Written by the date picker as day-month-year with a zero padded day and month, so 5 March
     * 2024 is stored as "05-03-2024". The values stay null until a date is picked.
     */
    var selectedStartDate: String? = null
    var selectedEndDate: String? = null
    lateinit var submit: Button

    lateinit var farmerRadio: CheckBox
    lateinit var cropRadio: CheckBox
    lateinit var benefitRadio: CheckBox
    lateinit var pisRadio: CheckBox
    lateinit var landRadio: CheckBox
    /**
     * The five report-type boxes, grouped here so toggleRadio can make them behave as one radio
     * group.
     */
    var radioButtons = ArrayList<CheckBox>()

    /**
     * Initialised only when SharedPref returns a stored place string.
     */
    lateinit var assignedPlace: AssignedPlace2

    lateinit var selectBlock: CheckBox
    lateinit var selectGpu: CheckBox
    lateinit var selectWard: CheckBox

    lateinit var blockLayoutParent: RelativeLayout
    lateinit var gpuLayoutParent: RelativeLayout
    lateinit var wardLayoutParent: RelativeLayout

    lateinit var blockHorizontalView: HorizontalScrollView
    lateinit var gpuHorizontalView: HorizontalScrollView
    lateinit var wardHorizontalView: HorizontalScrollView

    lateinit var addWard: ImageView
    lateinit var addGPU: ImageView
    lateinit var addBlock: ImageView

    lateinit var dropDownUtil: DropDownUtil

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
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

        // Adding the boxes in this order also sets the order getCheckedRadio searches in.
        radioButtons.add(farmerRadio)
        radioButtons.add(cropRadio)
        radioButtons.add(benefitRadio)
        radioButtons.add(pisRadio)
        radioButtons.add(landRadio)

        // With this default and toggleRadio, exactly one box is checked after every click. A click
        // on the already checked box unchecks it, and the listener then checks it again.
        farmerRadio.isChecked = true
        for (r in radioButtons) {
            r.setOnClickListener {
                toggleRadio(r)
            }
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

        blockParent = view.findViewById(R.id.blockParent)
        gpuParent = view.findViewById(R.id.gpuParent)
        wardParent = view.findViewById(R.id.wardParent)

        // The level rows stay hidden until setData2 or a district pick calls the configure method
        // for a level.
        blockLayoutParent.visibility = View.GONE
        gpuLayoutParent.visibility = View.GONE
        wardLayoutParent.visibility = View.GONE

        addWard = view.findViewById(R.id.addWard)
        addGPU = view.findViewById(R.id.addGpu)
        addBlock = view.findViewById(R.id.addBlock)

        // Each add button appears only once its level's check box is checked.
        addWard.visibility = View.GONE
        addGPU.visibility = View.GONE
        addBlock.visibility = View.GONE

        view.findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }

        // Unchecking only hides the date row. Dates already picked stay set, but are copied into
        // the filter only while the box is checked.
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                dateParent.visibility = View.VISIBLE
            } else {
                dateParent.visibility = View.GONE
            }
        }

        // Both fields share one picker method. The tapped view's id decides whether
        // selectedStartDate or selectedEndDate is written.
        startDate.setOnClickListener {
            showDatePickerDialog(startDate)
        }

        endDate.setOnClickListener {
            showDatePickerDialog(endDate)
        }

        submit.setOnClickListener {
            // The checks below form one else-if chain, so only the first branch that applies runs.
            // For the three listed roles the date check in it is not reached, so it is made again
            // after the chain.
            var valid = true
            // Computed up front but only used by the date checks.
            val dateMissing = selectedStartDate == null || selectedEndDate == null

            // Reading the listener fails early when none has been registered
            if (onfilterSetListener != null) {
                //check if any one of the radio buttons are checked.
                if (!radioButtons.any { it.isChecked }) {
                    Toast.makeText(activity, "Select atleast one view", Toast.LENGTH_SHORT)
                        .show()
                    valid = false
                } else if (selectedDistrict == null) {
                    Toast.makeText(activity, "District not selected", Toast.LENGTH_SHORT)
                        .show()
                    valid = false
                } else if (Constants.SELECTED_ROLE == "ROLE_BLOCK_OFFICER") {
                    if (selectedBlocks.size < 1) {
                        Toast.makeText(activity, "Select atleast one block", Toast.LENGTH_SHORT)
                            .show()
                        valid = false
                    }
                } else if (Constants.SELECTED_ROLE == "ROLE_FIELD_OFFICER") {
                    if (selectedGPUs.size < 1) {
                        Toast.makeText(activity, "Select atleast one GPU", Toast.LENGTH_SHORT)
                            .show()
                        valid = false
                    }
                } else if (Constants.SELECTED_ROLE == "ROLE_DATA_ENTRY") {
                    if (selectedWards.size < 1) {
                        Toast.makeText(activity, "Select atleast one Ward", Toast.LENGTH_SHORT)
                            .show()
                        valid = false
                    }
                } else if (checkBox.isChecked && dateMissing) {
                    Toast.makeText(
                        activity,
                        "Both start and end date has to be selected",
                        Toast.LENGTH_SHORT
                    ).show()
                    valid = false
                } else {
                    // Runs only when no earlier branch matched and the dates pass. The district
                    // then goes into the Filter with its block list set to null.
                    selectedDistrict!!.blocks = null
                }
                // Example: a block officer picks blocks, checks the date box and sets only a start
                // date. The role branch leaves valid true, so this check is the one that sets it
                // false.
                if (valid && checkBox.isChecked && dateMissing) {
                    Toast.makeText(
                        activity,
                        "Both start and end date has to be selected",
                        Toast.LENGTH_SHORT
                    ).show()
                    valid = false
                }

                // The Filter is built even when a check failed, but it is delivered only inside
                // the valid branch below.
                val filter = Filter()
                filter.district = this.selectedDistrict
                filter.blocks = this.selectedBlocks
                filter.gpus = this.selectedGPUs
                filter.wards = this.selectedWards
                // Dates picked earlier are dropped while the date box is unchecked.
                filter.startDate = if (checkBox.isChecked) this.selectedStartDate else null
                filter.endDate = if (checkBox.isChecked) this.selectedEndDate else null
                // The Filter's districts field is always sent as null.
                filter.districts = null
                if (valid) {
                    // Before delivery, each selected block's gpus and each selected GPU's wards
                    // are set to null. The Filter's lists then hold the chosen items without their
                    // child lists.
                    for (i in selectedBlocks.indices)
                        selectedBlocks[i].gpus = null
                    for (i in selectedGPUs.indices)
                        selectedGPUs[i].wards = null

                    // The dialog is dismissed before the listener is called.
                    dismiss()
                    onfilterSetListener.onSet(filter)
                }
            }
        }

        dropDownUtil = DropDownUtil(activity)
        // activity?.let yields null when the fragment has no activity, and this path then falls
        // through to the district popup. The same fallback applies when no stored string comes
        // back.
        val assignedPlaceString = activity?.let { SharedPref.getString(it,"assignedPlace") }
        if (assignedPlaceString != null) {
            // Gson throws if the stored string is not valid JSON for AssignedPlace2.
            assignedPlace = Gson().fromJson(assignedPlaceString,AssignedPlace2::class.java)
            setData2(assignedPlace)
        }else{
            configureDistrictPopup()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Clears every box and then checks the clicked one, which gives radio-button behaviour to
     * plain CheckBoxes.
     */
    private fun toggleRadio(selectedRadio: CheckBox){
        for (r in radioButtons){
            r.isChecked = false
        }
        selectedRadio.isChecked = true
    }

    /**
     * Returns the first checked box in farmer, crop, benefit, pis, land order, or null if none is
     * checked.
     */
    private fun getCheckedRadio(): CheckBox? {
        for (r in radioButtons){
            if (r.isChecked) return r
        }

        return null
    }


    private fun configureDistrictPopup() {


        district.setOnClickListener {
            // Each menu item's id is a district id, so the clicked item maps back to a District
            // through setSelectedDistrict.
            val popup = PopupMenu(activity, it)

            val districts = dropDownUtil.districts
            for (d in districts) {
                // All items share one group and order value, so they appear in the order they are
                // added.
                popup.menu.add(Menu.FIRST, d.id, Menu.FIRST, d.name)
            }

            popup.show()

            popup.setOnMenuItemClickListener { item ->
                district.text = item.title
                setSelectedDistrict(item.itemId)
                // Unchecking the blocks clears the previous district's blocks, GPUs and wards and
                // their tags; only the new district's blocks are offered.
                selectBlock.isChecked = false
                availableBlocks.clear()
                // The chosen district must have a non-null blocks list, or the !! throws.
                for (block in selectedDistrict!!.blocks!!)
                    availableBlocks.add(block)

                // Installs the block check box listener again on every district pick, replacing
                // the previous one.
                configureBlockupPopup()

                true
            }
        }
    }


    /**
     * Linear search by id where the first match wins. If no id matches, the previous selection is
     * kept.
     */
    private fun setSelectedDistrict(districtId: Int) {
        val districts = dropDownUtil.districts
        for (d in districts) {
            if (d.id == districtId) {
                this.selectedDistrict = d
                break
            }
        }
    }

    /**
     * Searches only the selected district's blocks and gives the match a tag view. It throws if no
     * district is selected or its blocks list is null.
     */
    private fun setSelectedBlock(blockId: Int) {
        val blocks = this.selectedDistrict?.blocks!!
        for (block in blocks) {
            if (block.id == blockId) {
                this.selectedBlocks.add(block)
                addBlockView(block)
                break
            }
        }
    }

    /**
     * Same lookup as setSelectedBlock, but it only offers the block and creates no tag.
     */
    private fun setAvailableBlock(blockId: Int) {
        val blocks = selectedDistrict?.blocks!!
        for (block in blocks) {
            if (block.id == blockId) {
                this.availableBlocks.add(block)
                break
            }
        }
    }

    /**
     * Searches the GPUs of every available block, and the break exits only the inner loop. A GPU
     * id found under two blocks is therefore added once per block, and each block's gpus must be
     * non-null.
     */
    private fun setAvailableGpu(gpuId: Int) {
        for (block in this.availableBlocks) {
            val gpus = block.gpus!!
            for (gpu in gpus) {
                if (gpu.id == gpuId) {
                    this.availableGpus.add(gpu)
                    break
                }
            }
        }
    }

    /**
     * Same search as setAvailableGpu, and each match also gets a tag view.
     */
    private fun setSelectedGpu(gpuId: Int) {

        for (block in this.availableBlocks) {
            val gpus = block.gpus!!
            for (gpu in gpus) {
                if (gpu.id == gpuId) {
                    this.selectedGPUs.add(gpu)
                    addGpuView(gpu)
                    break
                }
            }
        }
    }

    /**
     * This loop has no break, so every ward with a matching id across all available GPUs is added.
     */
    private fun setAvailableWard(wardId: Int) {
        for (gpu in this.availableGpus) {
            val wards = gpu.wards!!
            for (ward in wards) {
                if (ward.id == wardId)
                    this.availableWards.add(ward)
            }
        }
    }

    /**
     * Appends a tag labelled with the block name to blockParent. Its delete handler hides the tag
     * instead of removing it, so blockParent still counts it as a child.
     */
    private fun addBlockView(block: Block) {
        blockParent.visibility = View.VISIBLE
        blockHorizontalView.visibility = View.VISIBLE

        val view = getParentView()
        val textView: TextView? = view?.findViewById(R.id.text)
        val delete: View? = view?.findViewById(R.id.delete)
        textView?.text = block.name

        blockParent.addView(view)

        val tagParent = view?.findViewById<View>(R.id.tagParent)


        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE

            // Deleting any block clears all GPU and ward picks and their tags, even those under
            // blocks that remain.
            selectedBlocks.remove(block)
            selectedGPUs.clear()
            selectedWards.clear()

            if (gpuParent.childCount > 0)
                gpuParent.removeAllViews()

            if (wardParent.childCount > 0)
                wardParent.removeAllViews()

            availableGpus.clear()
            availableWards.clear()
            // Example: with blocks A and B selected, deleting A leaves availableGpus with only B's
            // GPUs. availableWards stays empty until a GPU is picked again.
            for (remainingBlock in selectedBlocks) {
                val gpus = remainingBlock.gpus!!
                for (gpu in gpus) {
                    availableGpus.add(gpu)
                }
            }
        }
    }

    /**
     * Builds the same kind of tag as addBlockView in gpuParent.
     */
    private fun addGpuView(gpu: GPU) {
        gpuParent.visibility = View.VISIBLE
        gpuHorizontalView.visibility = View.VISIBLE

        val view = getParentView()
        var textView: TextView?
        var delete: View?

        textView = view?.findViewById(R.id.text)
        delete = view?.findViewById(R.id.delete)
        textView?.text = gpu.name

        gpuParent.addView(view)

        val tagParent = view?.findViewById<View>(R.id.tagParent)

        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE

            // Deleting a GPU keeps the other GPUs but clears all picked wards and their tags.
            // availableWards is then rebuilt from the GPUs that remain.
            selectedGPUs.remove(gpu)

            if (wardParent.childCount > 0)
                wardParent.removeAllViews()

            availableWards.clear()
            selectedWards.clear()
            for (remainingGpu in selectedGPUs) {
                val wards = remainingGpu.wards!!
                for (ward in wards) {
                    availableWards.add(ward)
                }
            }
        }

    }

    /**
     * Deleting a ward tag removes only that ward, and no other level changes.
     */
    private fun addWardView(ward: Ward) {
        wardParent.visibility = View.VISIBLE
        wardHorizontalView.visibility = View.VISIBLE
        val view = getParentView()

        val textView: TextView? = view?.findViewById(R.id.text)
        val delete: View? = view?.findViewById(R.id.delete)
        val tagParent = view?.findViewById<View>(R.id.tagParent)
        textView?.text = ward.name

        wardParent.addView(view)

        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE

            selectedWards.remove(ward)

        }
    }

    /**
     * Inflates a tag row with no parent, so its layout params are set here. Without an activity
     * the result is null, and the callers' safe calls then skip setting the text and the delete
     * handler.
     */
    private fun getParentView(): View? {

        var inflater: LayoutInflater? = activity?.layoutInflater
        var convertView: View? = inflater?.inflate(R.layout.listview_row_place, null, false)
        val layoutParams: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        // LinearLayout margins are in pixels, so this is a 10 px left margin.
        layoutParams.setMargins(10, 0, 0, 0)
       convertView?.layoutParams = layoutParams
       return  convertView
    }

    private fun setData2(assignedPlace: AssignedPlace2) {
        // Branches on the deepest non-empty level of the stored place: wards, then GPUs, then
        // blocks, then district, then none. Example: a place with wards preselects the district,
        // its blocks and GPUs with tags, and only the ward row is opened for picking.
        if (assignedPlace.wards != null && assignedPlace.wards!!.size > 0) {
            val districtId = assignedPlace.district!!.id
            setSelectedDistrict(districtId)
            district.text = selectedDistrict?.name
            blockLayoutParent.visibility = View.GONE
            gpuLayoutParent.visibility = View.GONE
            // This branch requires the stored blocks and gpus lists to be non-null.
            for (block in assignedPlace.blocks!!) {
                setSelectedBlock(block.id)
                setAvailableBlock(block.id)
            }

            // setAvailableGpu searches availableBlocks, so it depends on the block loop above
            // having run first.
            for (gpu in assignedPlace.gpus!!) {
                setAvailableGpu(gpu.id)
                setSelectedGpu(gpu.id)
            }

            for (selectedWard in assignedPlace.wards!!) {
                setAvailableWard(selectedWard.id)
            }

            // The ward popup offers the stored ward list. A picked id is resolved through
            // availableWards, which was filled just above.
            configureWardPopup(assignedPlace.wards!!)
        } else if (assignedPlace.gpus != null && assignedPlace.gpus!!.size > 0) {
            blockLayoutParent.visibility = View.GONE
            val districtId = assignedPlace.district!!.id
            setSelectedDistrict(districtId)
            district.text = selectedDistrict?.name

            for (block in assignedPlace.blocks!!) {
                setAvailableBlock(block.id)
                setSelectedBlock(block.id)
            }

            for (gpu in assignedPlace.gpus!!) {
                setAvailableGpu(gpu.id)
            }
            configureGpuPopup()
        } else if (assignedPlace.blocks != null && assignedPlace.blocks!!.size > 0) {
            setSelectedDistrict(assignedPlace.district!!.id)
            for (block in assignedPlace.blocks!!) {
                setAvailableBlock(block.id)
            }
            configureBlockupPopup()
            // Replaces the district found by setSelectedDistrict with the district object parsed
            // from the stored JSON.
            displayAssignedDistrict(assignedPlace.district)
        } else if (assignedPlace.district != null) {
            setSelectedDistrict(assignedPlace.district!!.id)
            // availableBlocks becomes the district's own block list rather than a copy, so any
            // change to availableBlocks also changes that district's blocks.
            availableBlocks = selectedDistrict?.blocks!!
            configureBlockupPopup()
            district.text = assignedPlace.district!!.name
        } else {
            // With no assigned place, the user chooses the district from the popup.
            district.text = "Select District"
            configureDistrictPopup()
        }
    }

    /**
     * Public. It sets only the label and the selection, with no block list or level setup.
     */
    fun displayAssignedDistrict(dist: District?) {
        district.text = dist?.name
        this.selectedDistrict = dist
    }

    /**
     * Shows the block row and installs the listener that checking and unchecking selectBlock
     * drive. Each call replaces any earlier listener.
     */
    private fun configureBlockupPopup() {
        blockLayoutParent.visibility = View.VISIBLE
        selectBlock.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {

                blockHorizontalView.visibility = View.VISIBLE
                blockParent.visibility = View.VISIBLE
                addBlock.visibility = View.VISIBLE

                selectBlock.setBackgroundResource(R.drawable.edittext_rounded)
                blockLayoutParent.setBackgroundResource(R.drawable.block_background)

                addBlock.setOnClickListener {
                    val popup = PopupMenu(activity, selectBlock)
                    for (block in availableBlocks)
                        popup.menu.add(Menu.FIRST, block.id, Menu.FIRST, block.name)
                    popup.show()

                    // The block whose id matches is appended, so the last list entry is the one
                    // just picked and gets the tag.
                    popup.setOnMenuItemClickListener {
                        for (block in availableBlocks) {
                            if (block.id == it.itemId)
                                selectedBlocks.add(block)
                        }

                        addBlockView(selectedBlocks[selectedBlocks.size - 1])
                        // Available GPUs are rebuilt from all selected blocks, each of which must
                        // have non-null gpus. The GPU level is then set up again.
                        this.availableGpus.clear()
                        for (block in selectedBlocks) {
                            for (gpu in block.gpus!!) {
                                this.availableGpus.add(gpu)
                            }
                        }
                        configureGpuPopup()
                        true
                    }
                }

            } else {
                // Hides the block, GPU and ward areas and clears all three selections. Unchecking
                // selectGpu and selectWard fires their own listeners when they were checked, and
                // those listeners remove the GPU and ward tags.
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

                if (blockParent.childCount > 0)
                    blockParent.removeAllViews()
            }
        }
    }

    /**
     * Shows or hides the ward area. A background resource of 0 removes the background, and hiding
     * leaves wardLayoutParent itself visible.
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
     * Same pattern for the GPU area. Showing makes gpuLayoutParent visible, but hiding does not
     * hide it.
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
     * Same pattern for the block area. Hiding leaves blockLayoutParent visible.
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
     * Mirrors configureBlockupPopup one level down, with GPUs drawn from availableGpus. Each call
     * replaces the earlier selectGpu listener.
     */
    private fun configureGpuPopup() {
        selectGpu.visibility = View.VISIBLE
        gpuLayoutParent.visibility = View.VISIBLE
        selectGpu.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectGpu.setBackgroundResource(R.drawable.edittext_rounded)

                gpuLayoutParent.setBackgroundResource(R.drawable.gpu_background)

                addGPU.visibility = View.VISIBLE

                addGPU.setOnClickListener {
                    val popup = PopupMenu(activity, selectGpu)
                    for (gpu in availableGpus)
                        popup.menu.add(Menu.FIRST, gpu.id, Menu.FIRST, gpu.name)
                    popup.show()

                    popup.setOnMenuItemClickListener {
                        for (gpu in availableGpus) {
                            if (it.itemId == gpu.id)
                                selectedGPUs.add(gpu)
                        }

                        // The last entry is the GPU just added, and its ward lists must be
                        // non-null for the rebuild below.
                        addGpuView(selectedGPUs[selectedGPUs.size - 1])

                        availableWards.clear()
                        for (gpu in selectedGPUs) {
                            for (ward in gpu.wards!!) {
                                availableWards.add(ward)
                            }
                        }

                        // Passes the availableWards list object itself, so the ward popup also
                        // reflects later rebuilds of availableWards.
                        configureWardPopup(availableWards)

                        true
                    }
                }

            } else {
                // Unchecking GPUs also unchecks and hides the ward level and clears both the GPU
                // and ward selections.
                selectWard.isChecked = false
                selectWard.visibility = View.GONE
                toogleWardView(false)
                toggleGpuView(false)

                selectedGPUs.clear()
                selectedWards.clear()

                if (gpuParent.childCount > 0)
                    gpuParent.removeAllViews()
            }
        }


    }

    /**
     * The popup lists the given wards, and each pick is resolved by id against availableWards.
     */
    private fun configureWardPopup(wards: ArrayList<Ward>) {
        wardLayoutParent.visibility = View.VISIBLE
        selectWard.visibility = View.VISIBLE

        selectWard.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                wardLayoutParent.visibility = View.VISIBLE
                wardLayoutParent.setBackgroundResource(R.drawable.ward_background)
                selectWard.setBackgroundResource(R.drawable.edittext_rounded)
                addWard.visibility = View.VISIBLE

                addWard.setOnClickListener {
                    val popup = PopupMenu(activity, selectWard)
                    for (ward in wards)
                        popup.menu.add(Menu.FIRST, ward.id, Menu.FIRST, ward.name)
                    popup.show()

                    popup.setOnMenuItemClickListener { it ->
                        for (ward in availableWards) {
                            if (it.itemId == ward.id)
                                selectedWards.add(ward)
                        }

                        addWardView(selectedWards[selectedWards.size - 1])

                        true
                    }
                }

            } else {
                selectWard.isChecked = false
                // Unchecking clears all ward picks and removes their tags.
                selectedWards.clear()
                toogleWardView(false)

                if (wardParent.childCount > 0)
                    wardParent.removeAllViews()

            }


        }
    }

    private fun showDatePickerDialog(textView: TextView) {
        // The picker opens on today's date. Setting maxDate to the current time blocks future
        // dates.
        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]
        val currentTimeMillis = System.currentTimeMillis()


        val datePickerDialog = DatePickerDialog(
            requireActivity(),
            { view, year, month, dayOfMonth ->
                val mon = Constants.getMonthName(month + 1)
                textView.text = "$dayOfMonth $mon, $year"
                // The result is stored by the view's id, so a TextView with any other id only gets
                // its label updated.
                if (textView.id == R.id.startDate)
                    selectedStartDate =
                        String.format("%02d", dayOfMonth) + "-" + String.format("%02d", month + 1) + "-" + year
                else if (textView.id == R.id.endDate)
                    selectedEndDate =
                        String.format("%02d", dayOfMonth) + "-" + String.format("%02d", month + 1) + "-" + year
            },
            year,
            month,
            day
        )
        datePickerDialog.datePicker.maxDate = currentTimeMillis
        datePickerDialog.show()

    }

    /**
     * The single callback that receives the Filter after every check passes.
     */
    interface OnFilterDataSetListener {
        fun onSet(filter: Filter)
    }

    companion object {
        /**
         * Kept in the companion, so one listener is shared by every instance and the last one set
         * applies. Submit reads it, which fails if it was never set.
         */
        private lateinit var onfilterSetListener: OnFilterDataSetListener
        fun setOnFilterDataSetListener(listener: OnFilterDataSetListener) {
            onfilterSetListener = listener
        }
    }



}
