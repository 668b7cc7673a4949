/*
 * Runs a dialog where the user narrows a report to a district, then blocks, GPUs and wards, picks
 * one of five report-type radios and optionally a date range, and hands the result to a listener
 * as a Filter. On open it reads the saved assigned place from SharedPref, and setData2 preselects
 * the levels the user is assigned to. configureBlockupPopup, configureGpuPopup and
 * configureWardPopup each enable picking at one level, and picking an item wires the level below.
 * The selected lists hold the chosen items and the available lists hold what the next popup
 * offers. Adding an item refills the list below it, while removing one or unticking a level clears
 * everything beneath. setOnFilterDataSetListener must be called before submit is tapped.
 */
package sk.gov.renrilio.fragments.report

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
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

import androidx.fragment.app.DialogFragment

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

class ReportFilterFragment3 : DialogFragment() {
    lateinit var assignedPlace: AssignedPlace2
    /**
     * Items chosen at each level, in pick order, each shown as a chip in blockParent, gpuParent or
     * wardParent; on submit the block and GPU entries are copied into the Filter with their child
     * lists removed.
     */
    var selectedBlocks: ArrayList<Block> = ArrayList()
    var selectedGPUs: ArrayList<GPU> = ArrayList()
    /**
     * Set by setSelectedDistrict from the district popup or the assigned place, or replaced by
     * displayAssignedDistrict; submit stops with a toast while it is null.
     */
    var selectedDistrict: District? = null
    var selectedWards: ArrayList<Ward> = ArrayList()
    /**
     * Choices for the next popup: blocks of the district, GPUs of all selected blocks and wards of
     * all selected GPUs, each rebuilt when the level above changes.
     */
    var availableBlocks: ArrayList<Block> = ArrayList()
    var availableGpus: ArrayList<GPU> = ArrayList()
    var availableWards: ArrayList<Ward> = ArrayList()
    /**
     * Both hold zero-padded day-month-year strings written by showDatePickerDialog and stay null
     * until a date is picked.
     */
    var selectedStartDate: String? = null
    var selectedEndDate: String? = null
    lateinit var dropDownUtil: DropDownUtil
    /**
     * The five report-type radios, kept as one group by toggleRadio.
     */
    var radioButtons = ArrayList<RadioButton>()

    //views
    lateinit var submit: Button
    lateinit var progressBar: ProgressBar
    lateinit var district: TextView
    lateinit var farmerRadio: RadioButton
    lateinit var cropRadio: RadioButton
    lateinit var benefitRadio: RadioButton
    lateinit var pisRadio: RadioButton
    lateinit var landRadio: RadioButton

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

    lateinit var blockParent: LinearLayout
    lateinit var gpuParent: LinearLayout
    lateinit var wardParent: LinearLayout

    lateinit var addWard: ImageView
    lateinit var addGPU: ImageView
    lateinit var addBlock: ImageView


    /**
     * Inflated with attachToRoot false because the fragment host attaches the returned view
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_farmer_report_filter, container, false)
    }

    /**
     * Binds the views and hides the block, GPU and ward sections and their add icons. It then
     * wires the close, date and submit handlers and fills the form from the saved assigned place,
     * falling back to the full district popup when nothing is stored.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dropDownUtil = DropDownUtil(activity as Context)
        val root = view
        progressBar = root.findViewById(R.id.progressBar)
        district = root.findViewById(R.id.district)
        farmerRadio = root.findViewById(R.id.farmerRadio)
        cropRadio = root.findViewById(R.id.cropRadio)
        benefitRadio = root.findViewById(R.id.benefitRadio)
        pisRadio = root.findViewById(R.id.pisRadio)
        landRadio = root.findViewById(R.id.landRadio)

        radioButtons.add(farmerRadio)
        radioButtons.add(cropRadio)
        radioButtons.add(benefitRadio)
        radioButtons.add(pisRadio)
        radioButtons.add(landRadio)

        // Checked directly rather than through toggleRadio, so the farmer report is the default
        // until another radio is clicked.
        farmerRadio.isChecked = true
        for (r in radioButtons) {
            r.setOnClickListener {
                toggleRadio(r)
            }
        }

        blockLayoutParent = root.findViewById(R.id.blockLayoutParent)
        gpuLayoutParent = root.findViewById(R.id.gpuLayoutParent)
        wardLayoutParent = root.findViewById(R.id.wardLayoutParent)

        blockHorizontalView = root.findViewById(R.id.blockHorizontalView)
        gpuHorizontalView = root.findViewById(R.id.gpuHorizontalView)
        wardHorizontalView = root.findViewById(R.id.wardHorizontalView)

        selectBlock = root.findViewById(R.id.selectBlock)
        selectGpu = root.findViewById(R.id.selectGpus)
        selectWard = root.findViewById(R.id.selectWards)
        checkBox = root.findViewById(R.id.checkbox)
        startDate = root.findViewById(R.id.startDate)
        endDate = root.findViewById(R.id.endDate)
        dateParent = root.findViewById(R.id.dateParent)
        submit = root.findViewById(R.id.viewReport)
        blockParent = root.findViewById(R.id.blockParent)
        gpuParent = root.findViewById(R.id.gpuParent)
        wardParent = root.findViewById(R.id.wardParent)
        // These sections stay hidden until configureBlockupPopup, configureGpuPopup or
        // configureWardPopup shows them.
        blockLayoutParent.visibility = View.GONE
        gpuLayoutParent.visibility = View.GONE
        wardLayoutParent.visibility = View.GONE

        addWard = root.findViewById(R.id.addWard)
        addGPU = root.findViewById(R.id.addGpu)
        addBlock = root.findViewById(R.id.addBlock)

        addWard.visibility = View.GONE
        addGPU.visibility = View.GONE
        addBlock.visibility = View.GONE


        root.findViewById<View>(R.id.close).setOnClickListener {
            dismiss()
        }

        // Ticking or unticking only shows or hides the date row. Dates already picked stay set, but
        // are copied into the Filter only while the box is ticked.
        checkBox.setOnCheckedChangeListener { compoundButton, checked ->
            if (checked) {
                dateParent.visibility = View.VISIBLE
            } else
                dateParent.visibility = View.GONE
        }
        // Both fields share showDatePickerDialog, which tells them apart by view id to decide
        // whether selectedStartDate or selectedEndDate is written.
        startDate.setOnClickListener {
            showDatePickerDialog(startDate)
        }
        endDate.setOnClickListener {
            showDatePickerDialog(endDate)
        }
        submit.setOnClickListener {
            var isValid = true
            // True once both dates have been picked at any point; unticking the checkbox does not
            // reset them.
            val dateSelected = if (selectedStartDate != null && selectedEndDate != null)
                true
            else false
            // Read from the companion object, so it is shared by every instance; since the
            // property is lateinit, this read throws if setOnFilterDataSetListener has not run.
            val listener = onfilterSetListener
            // Defaults to the selected district with its block list; only the fallback role branch
            // swaps in a copy whose blocks are null.
            var filterDistrict = selectedDistrict

            // Only the three listed roles must pick at least one item at their level. Any other
            // role needs only a district. Every role needs both dates when the date checkbox is
            // ticked; the officers' dates are checked after this.
            if (selectedDistrict == null) {
                Toast.makeText(activity, "District not selected", Toast.LENGTH_SHORT).show()
                isValid = false
            } else when (Constants.SELECTED_ROLE) {
                "ROLE_BLOCK_OFFICER" -> {
                    if (selectedBlocks.size < 1) {
                        Toast.makeText(activity, "Select atleast one block", Toast.LENGTH_SHORT).show()
                        isValid = false
                    }
                }

                "ROLE_FIELD_OFFICER" -> {
                    if (selectedGPUs.size < 1) {
                        Toast.makeText(activity, "Select atleast one GPU", Toast.LENGTH_SHORT)
                            .show()
                        isValid = false
                    }
                }

                "ROLE_DATA_ENTRY" -> {
                    if (selectedWards.size < 1) {
                        Toast.makeText(activity, "Select atleast one Ward", Toast.LENGTH_SHORT)
                            .show()
                        isValid = false
                    }
                }

                else -> {
                    if (checkBox.isChecked && !dateSelected) {
                        Toast.makeText(
                            activity,
                            "Both start and end date has to be selected",
                            Toast.LENGTH_SHORT
                        ).show()
                        isValid = false
                    } else filterDistrict = selectedDistrict!!.copy(blocks = null)
                }
            }
            // Runs only if no earlier check failed, so a fallback role with missing dates sees one
            // toast, not two. Example: a block officer with one block, the box ticked and only the
            // start date set fails here.
            if (isValid && checkBox.isChecked && !dateSelected) {
                Toast.makeText(activity, "Both start and end date has to be selected", Toast.LENGTH_SHORT).show()
                isValid = false
            }

            // The Filter carries copies of each level without their child lists, as flat lists.
            // The form's own blocks and GPUs keep theirs for the popups and delete handlers.
            val filter = Filter()

            filter.district = filterDistrict
            filter.blocks = ArrayList(selectedBlocks.map { it.copy(gpus = null) })
            filter.gpus = ArrayList(selectedGPUs.map { it.copy(wards = null) })
            // This is the same list object as the form's wards, not a copy, so later edits to
            // selectedWards also show in this Filter.
            filter.wards = selectedWards
            filter.startDate = if (checkBox.isChecked) selectedStartDate else null
            filter.endDate = if (checkBox.isChecked) selectedEndDate else null
            filter.districts = null

            // The Filter is built even for invalid input but then dropped. The dialog is dismissed
            // before onSet, so the listener runs while the dialog is already closing.
            if (isValid) {
                dismiss()
                listener.onSet(filter)
            }
        }
        dropDownUtil = DropDownUtil(activity as Context)

        // Null when the fragment has no activity; otherwise it is whatever SharedPref returns for
        // the assignedPlace key, and only a non-null value is parsed as AssignedPlace2 JSON.
        val pref = activity?.let { SharedPref.getString(it, "assignedPlace") }


        if (pref != null) {
            assignedPlace = Gson().fromJson(pref, AssignedPlace2::class.java)
            setData2(assignedPlace)

        } else {
            configureDistrictPopup()

        }

        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Unchecks every radio and then checks the clicked one, which leaves exactly one checked.
     */
    private fun toggleRadio(selectedRadio: RadioButton) {
        for (r in radioButtons) {
            r.isChecked = false
        }
        selectedRadio.isChecked = true
    }

    private fun getCheckedRadio(): RadioButton? {
        return radioButtons.find { it.isChecked }
    }

    /**
     * Each tap on the district field builds a new popup from dropDownUtil.districts. Each
     * district's id is used as its menu item id, so setSelectedDistrict can resolve the pick.
     */
    private fun configureDistrictPopup() {
        district.setOnClickListener {
            val popup = PopupMenu(activity, it)
            for (d in dropDownUtil.districts) {
                popup.menu.add(Menu.FIRST, d.id, Menu.FIRST, d.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->

                district.text = item.title
                setSelectedDistrict(item.itemId)
                // Unticking the blocks clears the previous district's blocks, GPUs and wards and
                // their chips; only the new district's blocks are offered.
                selectBlock.isChecked = false
                availableBlocks.clear()
                // The picked district must have a non-null blocks list. configureBlockupPopup then
                // replaces the block checkbox listener, so repeated district picks do not stack
                // listeners.
                for (b in selectedDistrict!!.blocks!!) {
                    availableBlocks.add(b)
                }
                configureBlockupPopup()

                true
            }
        }
    }

    /**
     * Scans dropDownUtil.districts for the first id match; if none matches, selectedDistrict keeps
     * its previous value, which may be null.
     */
    private fun setSelectedDistrict(districtId: Int) {
        for (d in dropDownUtil.districts) {
            if (d.id == districtId) {
                selectedDistrict = d
                break
            }
        }
    }


    /**
     * Requires selectedDistrict and its blocks to be non-null. Adds the first block with blockId
     * to selectedBlocks together with its chip; an id that is not in the district adds nothing.
     */
    private fun setSelectedBlock(blockId: Int) {
        for (b in selectedDistrict?.blocks!!) {
            if (b.id == blockId) {
                selectedBlocks.add(b)
                addBlockView(b)

                break
            }
        }
    }

    /**
     * Same lookup as setSelectedBlock, but it only offers the block in the popup and adds no chip.
     */
    private fun setAvailableBlock(blockId: Int) {
        for (b in selectedDistrict?.blocks!!) {
            if (b.id == blockId) {
                availableBlocks.add(b)

                break
            }
        }
    }

    /**
     * The break leaves only the inner loop, so a GPU id listed under two available blocks is added
     * once per block. Every available block needs a non-null gpus list, and the owning block must
     * already be in availableBlocks.
     */
    private fun setAvailableGpu(gpuId: Int) {
        for (block in availableBlocks) {
            for (g in block.gpus!!) {
                if (g.id == gpuId) {
                    availableGpus.add(g)
                    break
                }
            }
        }
    }

    /**
     * Same scan as setAvailableGpu, but it records the GPU as picked and adds its chip; it only
     * sees GPUs of blocks already in availableBlocks.
     */
    private fun setSelectedGpu(gpuId: Int) {
        for (block in availableBlocks) {
            for (g in block.gpus!!) {
                if (g.id == gpuId) {
                    selectedGPUs.add(g)
                    addGpuView(g)
                    break
                }
            }
        }
    }

    /**
     * There is no break here, so every matching ward in every available GPU is added. Example: if
     * GPUs 1 and 2 both list ward 9, calling with 9 adds two entries.
     */
    private fun setAvailableWard(wardId: Int) {
        for (g in availableGpus) {
            for (w in g.wards!!) {
                if (w.id == wardId) {
                    availableWards.add(w)
                }
            }
        }
    }

    /**
     * Adds a chip for b. Its delete button hides the chip instead of removing it, drops b, and
     * discards all picked GPUs and wards along with their chips. It then rebuilds availableGpus
     * from the blocks still selected and leaves availableWards empty until a GPU is picked again.
     */
    private fun addBlockView(b: Block) {
        blockParent.visibility = View.VISIBLE
        blockHorizontalView.visibility = View.VISIBLE
        val horizontalLinearLayout = getParentView()
        val label = horizontalLinearLayout?.findViewById<TextView>(R.id.text)
        val delete = horizontalLinearLayout?.findViewById<View>(R.id.delete)
        label?.text = b.name
        blockParent.addView(horizontalLinearLayout)
        val tagParent = horizontalLinearLayout?.findViewById<View>(R.id.tagParent)
        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE
            // remove drops only the first equal entry, so a block that was picked twice stays
            // selected once.
            selectedBlocks.remove(b)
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
            // Example: with block A (2 GPUs) and block B (3 GPUs) selected, deleting A leaves
            // availableGpus holding B's 3 GPUs.
            for (b in selectedBlocks) {
                for (g in b.gpus!!) {
                    availableGpus.add(g)
                }
            }
        }
    }

    /**
     * GPU chip. Deleting it hides the chip, removes g, clears every selected ward and ward chip,
     * and rebuilds availableWards from the GPUs still selected.
     */
    private fun addGpuView(g: GPU) {
        gpuParent.visibility = View.VISIBLE
        gpuHorizontalView.visibility = View.VISIBLE
        val horizontalLinearLayout = getParentView()
        val textView = horizontalLinearLayout?.findViewById<TextView>(R.id.text)
        val delete = horizontalLinearLayout?.findViewById<View>(R.id.delete)
        textView?.text = g.name
        gpuParent.addView(horizontalLinearLayout)
        val tagParent = horizontalLinearLayout?.findViewById<View>(R.id.tagParent)
        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE
            selectedGPUs.remove(g)
            if (wardParent.childCount > 0) {
                wardParent.removeAllViews()
            }
            availableWards.clear()
            selectedWards.clear()
            for (g in selectedGPUs) {
                for (w in g.wards!!) {
                    availableWards.add(w)
                }
            }
        }
    }

    /**
     * Ward chip. Deleting it hides the chip and removes only that ward, since no level lies below
     * wards.
     */
    private fun addWardView(w: Ward) {
        wardParent.visibility = View.VISIBLE
        wardHorizontalView.visibility = View.VISIBLE
        val horizontalLinearLayout = getParentView()
        val delete = horizontalLinearLayout?.findViewById<View>(R.id.delete)
        val tagParent = horizontalLinearLayout?.findViewById<View>(R.id.tagParent)
        val label = horizontalLinearLayout?.findViewById<TextView>(R.id.text)
        label?.text = w.name
        wardParent.addView(horizontalLinearLayout)
        delete?.setOnClickListener {
            tagParent?.visibility = View.GONE
            selectedWards.remove(w)

        }
    }

    /**
     * Inflates one chip row with no parent, so the WRAP_CONTENT params set here take effect, with
     * a 10-pixel left margin between chips. Returns null when the fragment has no activity, which
     * is why callers use safe calls on the result.
     */
    private fun getParentView(): View? {
        val horizontalLinearLayout: View?
        val layoutInflater = activity?.layoutInflater

        horizontalLinearLayout = layoutInflater?.inflate(R.layout.listview_row_place, null, false)


        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        lp.setMargins(10, 0, 0, 0)
        horizontalLinearLayout?.layoutParams = lp

        return horizontalLinearLayout
    }

    /**
     * Prefills the form from the first level found in this order: non-empty wards, non-empty GPUs,
     * non-empty blocks, a district alone, then nothing. The assigned level's items become the
     * popup choices and the levels above it are preselected. Items are matched by id against the
     * district found in dropDownUtil, not taken from the deserialized objects.
     */
    private fun setData2(assignedPlace: AssignedPlace2) {
        if (assignedPlace.wards != null && assignedPlace.wards!!.size > 0 ) {
            setSelectedDistrict(assignedPlace.district!!.id)

            district.text = selectedDistrict?.name

            blockLayoutParent.visibility = View.GONE
            gpuLayoutParent.visibility = View.GONE
            // Each block is selected before it is made available. setSelectedGpu below needs these
            // blocks in availableBlocks, and this loop has filled that list before the GPU loop
            // runs.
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


            // The menu lists the assigned wards, but a pick is matched against availableWards, so
            // only assigned wards found under the assigned GPUs can be added.
            configureWardPopup(assignedPlace.wards!!)
        } else if (assignedPlace.gpus != null && assignedPlace.gpus!!.size > 0) {
            // GPU-level assignment: the district and blocks are preselected with the block section
            // hidden, and the GPU popup offers only the assigned GPUs.
            blockLayoutParent.visibility = View.GONE
            setSelectedDistrict(assignedPlace.district!!.id)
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

            // Block-level assignment: the assigned blocks become the block popup's choices and
            // none is preselected.
            setSelectedDistrict(assignedPlace.district!!.id)
            for (block in assignedPlace.blocks!!) {
                setAvailableBlock(block.id)
            }
            configureBlockupPopup()
            // Replaces the district found by id with the deserialized one. The block
            // lookups above have already used the first object's blocks.
            displayAssignedDistrict(assignedPlace.district);
        }else if (assignedPlace.district  != null){
            // District-level assignment: every block of that district is offered.
            setSelectedDistrict(assignedPlace.district!!.id)
            // availableBlocks now points to the district's own blocks list rather than a copy, so
            // a change to either shows in both.
            availableBlocks = selectedDistrict?.blocks!!
            configureBlockupPopup()
            district.text = assignedPlace.district!!.name

        } else {
            // No assignment at all, so the user picks the district from the full list.
            district.text = "Select District"
            configureDistrictPopup()
        }
    }


    /**
     * Sets the label and selectedDistrict to the given object without any lookup by id; a null
     * dist leaves selectedDistrict null and the label empty.
     */
    fun displayAssignedDistrict(dist: District?){
        district.text = dist?.name
        selectedDistrict = dist;
    }

    //Blocks
    private fun configureBlockupPopup() {
        // Shows the block section and replaces the block checkbox listener. Ticking the box shows
        // the chip area and add icon and wires a popup of availableBlocks anchored on the
        // checkbox; a pick is applied to the GPU level below. Unticking hides all three levels,
        // clears every selection and removes the block chips.
        blockLayoutParent.visibility = View.VISIBLE
        selectBlock.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                blockHorizontalView.visibility = View.VISIBLE
                blockParent.visibility = View.VISIBLE
                addBlock.visibility = View.VISIBLE
                selectBlock.setBackgroundResource(R.drawable.edittext_rounded)
                blockLayoutParent.setBackgroundResource(R.drawable.block_background)

                addBlock.setOnClickListener {
                    val popup = PopupMenu(activity, buttonView)
                    for (b in availableBlocks) {
                        popup.menu.add(Menu.FIRST, b.id, Menu.FIRST, b.name)
                    }
                    popup.show()
                    popup.setOnMenuItemClickListener { item ->
                        for (b in availableBlocks) {
                            if (b.id == item.itemId)
                                selectedBlocks.add(b)
                        }
                        // Chips the last selected block, refills availableGpus with the GPUs of
                        // all selected blocks and configures the GPU level. Example: with blocks 4
                        // and 7 selected holding 2 and 3 GPUs, availableGpus ends with 5 entries.
                        addBlockView(selectedBlocks[selectedBlocks.size - 1])
                        availableGpus.clear()
                        for (block in selectedBlocks) {
                            for (g in block.gpus!!) {
                                availableGpus.add(g)
                            }
                        }
                        configureGpuPopup()
                        true
                    }
                }
            } else {
                // If the GPU and ward boxes were ticked, unticking them here fires their own
                // listeners, which also clear those selections and chips.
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
        }
    }

    /**
     * Hiding removes the ward chips, add icon and backgrounds, but leaves wardLayoutParent itself
     * visible; setBackgroundResource(0) clears a background.
     */
    private fun toogleWardView(showView: Boolean) {
        if (showView) {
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
     * Same show and hide as the ward level, for the GPU chips and add icon; gpuLayoutParent itself
     * is not hidden.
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
     * Same for blocks; blockLayoutParent stays visible when hiding.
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

    //Gpus
    private fun configureGpuPopup() {
        // Same pattern one level down. Ticking wires a popup of availableGpus, and a pick appends
        // the matching GPUs, chips the last one, rebuilds availableWards from all selected GPUs
        // and configures the ward level.
        selectGpu.visibility = View.VISIBLE
        gpuLayoutParent.visibility = View.VISIBLE
        selectGpu.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                selectGpu.setBackgroundResource(R.drawable.edittext_rounded)
                gpuLayoutParent.setBackgroundResource(R.drawable.gpu_background)
                addGPU.visibility = View.VISIBLE
                addGPU.setOnClickListener {
                    val popup = PopupMenu(activity, buttonView)
                    for (g in availableGpus) {
                        popup.menu.add(Menu.FIRST, g.id, Menu.FIRST, g.name)
                    }
                    popup.show()
                    popup.setOnMenuItemClickListener { item ->

                        for (g in availableGpus) {
                            if (item.itemId == g.id)
                                selectedGPUs.add(g)
                        }
                        addGpuView(selectedGPUs[selectedGPUs.size - 1])
                        availableWards.clear()
                        for (g in selectedGPUs) {
                            for (w in g.wards!!) {
                                availableWards.add(w)
                            }
                        }
                        // Passes availableWards itself, so the ward menu, built on each tap,
                        // reflects any later refill of this list.
                        configureWardPopup(availableWards)
                        true
                    }
                }
            } else {
                // Unticking hides and unticks the ward level, clears the picked GPUs and wards and
                // removes the GPU chips, but keeps the block selection.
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

    //Wards
    private fun configureWardPopup(wards: ArrayList<Ward>) {
        // Bottom level. The menu is built from wards while picks are matched in availableWards, so
        // a ward can be added only if it is in both lists.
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
                    for (w in wards) {
                        popup.menu.add(Menu.FIRST, w.id, Menu.FIRST, w.name)
                    }
                    popup.show()
                    popup.setOnMenuItemClickListener { item ->

                        for (w in availableWards) {
                            if (item.itemId == w.id)
                                selectedWards.add(w)
                        }
                        addWardView(selectedWards[selectedWards.size - 1])
                        true
                    }
                }

            } else {
                // The box is already unchecked when this branch runs, so this assignment does not
                // fire the listener again.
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
     * Opens a picker on today's date with later days disabled, then writes a readable label and
     * stores a zero-padded day-month-year string. Example: selectedDay 5 and selectedMonth 2 give
     * monthNumber 3 and a stored value beginning 05-03-. Only the startDate and endDate views
     * store a value.
     */
    private fun showDatePickerDialog(textView: TextView) { // Get the current date
        val currentDate = Calendar.getInstance()
        val year = currentDate[Calendar.YEAR]
        val month = currentDate[Calendar.MONTH]
        val day = currentDate[Calendar.DAY_OF_MONTH]
        val currentDateMillis =
            System.currentTimeMillis() // Get the current time in milliseconds

        // Create a DatePickerDialog instance
        val datePickerDialog =
            DatePickerDialog(requireActivity(), { view: DatePicker?, selectedYear: Int, selectedMonth: Int, selectedDay: Int -> // Update the TextView and your data model with the selected date
                val monthNumber = selectedMonth + 1
                // DatePicker months are zero-based, hence the +1 before the month-name lookup and
                // in the stored month.
                textView.text = "$selectedDay ${Constants.getMonthName(monthNumber)}, $selectedYear"

                // Save the selected date to your data model (e.g., a variable or object)
                if (textView.id == R.id.startDate) selectedStartDate =
                    String.format("%02d", selectedDay) + "-" + String.format(
                        "%02d",
                        selectedMonth + 1
                    ) + "-" + selectedYear
                else if (textView.id == R.id.endDate) selectedEndDate =
                    String.format("%02d", selectedDay) + "-" + String.format(
                        "%02d",
                        selectedMonth + 1
                    ) + "-" + selectedYear
            }, year, month, day)

        // Set the maximum date to the current date
        datePickerDialog.datePicker.maxDate = currentDateMillis

        // Show the DatePicker dialog
        datePickerDialog.show()
    }

    /**
     * Receives the Filter once the submit checks pass; this fragment only ever passes a non-null
     * Filter.
     */
    interface OnFilterDataSetListener {
        fun onSet(filterData: Filter?)
    }

    companion object {
        /**
         * Held statically for all instances, so the last registered listener stays set after the
         * dialog is dismissed.
         */
        private lateinit var onfilterSetListener: OnFilterDataSetListener


        fun setOnFilterDataSetListener(listener: OnFilterDataSetListener) {
            onfilterSetListener = listener
        }
    }
}
