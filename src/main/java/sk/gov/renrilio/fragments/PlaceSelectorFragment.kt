/*
 * Lets the user narrow a place down through a district, its blocks, their GPUs and finally one
 * ward, and passes that ward as JSON to AddFarmerActivity on submit. Each level's popup is wired
 * only after the level above is chosen. Picking a district fills availableBlocks, picking blocks
 * refills availableGpus, and picking GPUs refills availableWards. Every pick is resolved back to
 * its object through the menu item id, which carries the entity id. When SharedPref holds an
 * assigned place, setData2 pre-selects the assigned levels and limits the popups to them instead
 * of offering the district list.
 */
package sk.gov.renrilio.fragments

import android.content.Intent
import android.os.Bundle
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

import sk.gov.renrilio.R
import sk.gov.renrilio.activities.AddFarmerActivity
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.util.DropDownUtil

class PlaceSelectorFragment : DialogFragment() {
    /**
     * Chosen blocks, each also shown as a row in blockParent; the same block is added again if it
     * is picked twice.
     */
    var selectedBlocks = arrayListOf<Block>()
    var selectedGPUs = arrayListOf<GPU>()
    /**
     * Blocks offered by the addBlock popup. In the district-only restore path this field is
     * replaced by the district's own block list, not a copy.
     */
    var availableBlocks = arrayListOf<Block>()
    /**
     * Rebuilt from every block in selectedBlocks after each block pick, so it holds all of their
     * GPUs.
     */
    var availableGpus = arrayListOf<GPU>()
    var availableWards = arrayListOf<Ward>()
    var selectedDistrict: District? = null
    /**
     * The only selection sent on submit; it stays null until a ward is picked and is reset to null
     * when a new district is chosen.
     */
    var selectedWard: Ward? = null

    lateinit var blockParent: LinearLayout
    lateinit var gpuParent: LinearLayout
    lateinit var progressBar: ProgressBar
    lateinit var submit: Button
    lateinit var district: TextView
    lateinit var ward: TextView
    lateinit var addBlock: Button
    lateinit var addGpu: Button
    /**
     * Set only when a stored assigned place exists; reading it otherwise throws
     * UninitializedPropertyAccessException.
     */
    lateinit var assignedPlace: AssignedPlace2

    /**
     * Source of the full district list, offered when no assignment limits the choice.
     */
    lateinit var dropDownUtil: DropDownUtil

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_place_selector, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        dropDownUtil = DropDownUtil(activity)
        progressBar = view.findViewById(R.id.progressBar)
        district = view.findViewById(R.id.district)
        submit = view.findViewById(R.id.submit)
        addBlock = view.findViewById(R.id.addBlock)
        addGpu = view.findViewById(R.id.addGpu)
        blockParent = view.findViewById(R.id.blockParent)
        gpuParent = view.findViewById(R.id.gpuParent)
        ward = view.findViewById(R.id.ward)

        submit.setOnClickListener {
            // Only selectedWard is serialized below, so the selected places keep their child lists
            // for another pick after a refused submit.
            if (selectedDistrict == null) Toast.makeText(activity, "District not selected", Toast.LENGTH_SHORT).show()

            if (selectedWard != null) {
                val intent = Intent(activity, AddFarmerActivity::class.java)
                // Only the ward is passed on, serialized with Gson under the extra key "ward".
                intent.putExtra("ward", Gson().toJson(selectedWard))
                activity?.startActivity(intent)
                dismiss()
            } else {
                Toast.makeText(activity, "Ward not selected", Toast.LENGTH_SHORT).show()
                // The dialog stays open, so that a ward can still be picked.
                return@setOnClickListener
            }
            dismiss()
        }
        dropDownUtil = DropDownUtil(activity)
        // place is null when the fragment has no activity or nothing is stored under
        // "assignedPlace", and that case falls through to the open district popup.
        val place = activity?.let { SharedPref.getString(it, "assignedPlace") }
        place?.let {
            assignedPlace = Gson().fromJson(place, AssignedPlace2::class.java)
            setData2(assignedPlace)
        } ?: configureDistrictPopup()
        super.onViewCreated(view, savedInstanceState)
    }

    private fun configureDistrictPopup() {
        // Each tap builds a fresh popup from the full district list, with the district id as the
        // menu item id so that the pick can be looked up again.
        district.setOnClickListener { v ->
            val popup = PopupMenu(activity, v)
            for (d in dropDownUtil.districts) {
                popup.menu.add(1, d.id, 1, d.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                district.text = it.title
                setSelectedDistrict(it.itemId)

                // Requires the chosen district to have a non-null block list. The places offered
                // and picked under a district chosen before are dropped first.
                availableBlocks.clear()
                selectedBlocks.clear()
                availableGpus.clear()
                selectedGPUs.clear()
                availableWards.clear()
                selectedWard = null
                blockParent.removeAllViews()
                gpuParent.removeAllViews()
                ward.text = ""
                for (b in selectedDistrict!!.blocks!!) {
                    availableBlocks.add(b)
                }
                // Only from here does addBlock respond, offering the freshly filled
                // availableBlocks.
                configureBlockupPopup()
                true
            }
        }
    }

    /**
     * Linear search by id; if nothing matches, selectedDistrict keeps its previous value.
     */
    private fun setSelectedDistrict(districtId: Int) {
        for (d in dropDownUtil.districts) {
            if (d.id == districtId) {
                selectedDistrict = d
                break
            }
        }
    }

    private fun setSelectedBlock(blockId: Int) {
        // Throws if no district is selected or it has no block list; stops at the first matching
        // id.
        for (b in selectedDistrict?.blocks!!) {
            if (b.id == blockId) {
                selectedBlocks.add(b)
                addView(blockParent, b.name)
                break
            }
        }
    }

    private fun setAvailableBlock(blockId: Int) {
        for (b in selectedDistrict?.blocks!!) {
            if (b.id == blockId) {
                availableBlocks.add(b)
                break
            }
        }
    }

    private fun setAvailableGpu(gpuId: Int) {
        // Searches only availableBlocks, so those must be filled first. The break leaves only the
        // inner loop, so a GPU id found under two available blocks is added twice.
        for (b in availableBlocks) {
            for (g in b.gpus!!) {
                if (g.id == gpuId) {
                    availableGpus.add(g)
                    break
                }
            }
        }
    }

    /**
     * Also reads availableBlocks, and adds a row to gpuParent for every match.
     */
    private fun setSelectedGpu(gpuId: Int) {
        for (b in availableBlocks) {
            for (g in b.gpus!!) {
                if (g.id == gpuId) {
                    selectedGPUs.add(g)
                    addView(gpuParent, g.name)
                    break
                }
            }
        }
    }

    private fun setAvailableWard(wardId: Int) {
        // With no break, every GPU holding the ward id contributes it, so a ward shared by two
        // available GPUs appears twice.
        for (g in availableGpus) {
            for (w in g.wards!!) {
                if (w.id == wardId) {
                    availableWards.add(w)
                }
            }
        }
    }

    private fun setSelectedWard(wardId: Int) {
        // Resolves against the wards of availableGpus, not the list the popup showed. The last
        // match wins, and an unknown id leaves selectedWard unchanged.
        for (g in availableGpus) {
            for (w in g.wards!!) {
                if (w.id == wardId) {
                    selectedWard = w
                }
            }
        }
    }

    private fun addView(parent: LinearLayout, name: String?) {
        // The row is inflated without a parent and then appended to parent, one row per call.
        val layoutInflater = activity?.layoutInflater
        val view = layoutInflater?.inflate(R.layout.listview_row_place, null, false)
        val tv = view?.findViewById<TextView>(R.id.text)
        tv?.text = name
        parent.addView(view)
    }

    // Restores the most specific assigned level: wards, then GPUs, then blocks, then only the district.
    private fun setData2(assignedPlace: AssignedPlace2) {
        when {
            (assignedPlace.wards?.size ?: 0) > 0 -> {
                setSelectedDistrict(assignedPlace.district?.id!!)
                district.text = selectedDistrict?.name
                addBlock.visibility = View.GONE
                addGpu.visibility = View.GONE

                // Blocks enter availableBlocks before the GPU lookups below, because those lookups
                // search availableBlocks.
                assignedPlace.blocks!!.forEach {
                    setSelectedBlock(it.id)
                    setAvailableBlock(it.id)
                }


                assignedPlace.gpus!!.forEach {
                    setAvailableGpu(it.id)
                    setSelectedGpu(it.id)
                }
                assignedPlace.wards!!.forEach {
                    setAvailableWard(it.id)
                }
                // The popup lists the assigned wards, but setSelectedWard resolves a pick through
                // availableGpus, so the ward's GPU must be among the assigned GPUs.
                configureWardPopup(assignedPlace.wards!!)

            }
            (assignedPlace.gpus?.size ?: 0) > 0 -> {
                // GPU level: the blocks are fixed, and the GPU popup offers only the assigned
                // GPUs. Picking one fills availableWards and wires the ward popup.
                addBlock.visibility = View.GONE
                setSelectedDistrict(assignedPlace.district?.id!!)
                district.text = assignedPlace.district!!.name

                assignedPlace.blocks!!.forEach {
                    setAvailableBlock(it.id)
                    setSelectedBlock(it.id)
                }

                assignedPlace.gpus!!.forEach {
                    setAvailableGpu(it.id)
                }
                configureGpuPopup()

            }
            (assignedPlace.blocks?.size ?: 0) > 0 -> {
                district.text = assignedPlace.district?.name
                setSelectedDistrict(assignedPlace.district?.id!!)
                assignedPlace.blocks!!.forEach {
                    setAvailableBlock(it.id)
                }
                configureBlockupPopup()
                // Replaces the district found in dropDownUtil with the assigned district object
                // itself.
                displayAssignedDistrict(assignedPlace.district)
            }
            else -> {
                assignedPlace.district?.let {
                    setSelectedDistrict(it.id)
                    // availableBlocks now refers to the district's own block list. This throws
                    // when selectedDistrict or its blocks are null.
                    availableBlocks = selectedDistrict?.blocks!!
                    configureBlockupPopup()
                    district.text = assignedPlace.district!!.name
                } ?: let {
                    // With no assigned district, the dialog behaves as if nothing was stored.
                    district.text = "Select District"
                    configureDistrictPopup()
                }
            }
        }

    }

    /**
     * Sets the label and the selected district directly, without a lookup in dropDownUtil and
     * without resetting the lower levels.
     */
    fun displayAssignedDistrict(dist: District?) {
        district.text = dist?.name
        this.selectedDistrict = dist
    }


    private fun configureBlockupPopup() {
        // Replaces any earlier click listener on addBlock, so only the latest wiring applies.
        addBlock.setOnClickListener {
            val popup = PopupMenu(activity, it)
            for (b in availableBlocks) {
                popup.menu.add(1, b.id, 1, b.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                addView(blockParent, it.title.toString())
                // Each pick appends. Picking block A (GPUs g1, g2) and then B (g3) gives
                // availableGpus [g1, g2, g3]; picking A again makes it [g1, g2, g3, g1, g2].
                for (b in availableBlocks) {
                    if (b.id == it.itemId) {
                        selectedBlocks.add(b)
                    }
                }
                // Rebuilds availableGpus from every selected block. Each block must have non-null
                // gpus.
                availableGpus.clear()
                for (b in selectedBlocks) {
                    for (g in b.gpus!!) {
                        availableGpus.add(g)
                    }
                }
                configureGpuPopup()
                true
            }
        }
    }

    private fun configureGpuPopup() {
        addGpu.setOnClickListener {
            val popup = PopupMenu(activity, it)
            // The list is read at tap time, so it reflects the latest block picks.
            for (g in availableGpus) {
                popup.menu.add(1, g.id, 1, g.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                addView(gpuParent, it.title.toString())
                for (g in availableGpus) {
                    if (it.itemId == g.id) {
                        selectedGPUs.add(g)
                    }
                }
                // Rebuilds availableWards from every selected GPU. Each GPU must have non-null
                // wards.
                availableWards.clear()
                for (g in selectedGPUs) {
                    for (w in g.wards!!) {
                        availableWards.add(w)
                    }
                }
                // Always passes the same availableWards object, which is refilled in place above.
                configureWardPopup(availableWards)
                true
            }
        }
    }

    private fun configureWardPopup(wards: ArrayList<Ward>) {
        ward.setOnClickListener {
            val popup = PopupMenu(activity, it)
            // Iterates the list given at wiring time, so later in-place refills of availableWards
            // show up in the next popup.
            for (w in wards) {
                popup.menu.add(1, w.id, 1, w.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                // The label takes the menu title even if setSelectedWard finds no match.
                ward.text = it.title
                setSelectedWard(it.itemId)
                true
            }
        }
    }

}
