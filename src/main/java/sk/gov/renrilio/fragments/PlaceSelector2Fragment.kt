/*
 * Lets the user pick a district, block, GPU and ward through a chain of popup menus, then opens
 * the add-farmer screen for the chosen ward. Each level's popup is wired only after its parent is
 * chosen. Picking a district fills availableBlocks and arms the block popup, picking a block
 * points availableGpus at that block's list and arms the GPU popup, and so on, with every pick
 * clearing the levels below it. Places come from DropDownUtil's district list, and a stored
 * assigned place lets setData2 narrow the choices and preselect from it instead of starting at the
 * district popup.
 */
package sk.gov.renrilio.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson

import sk.gov.renrilio.Constants
import sk.gov.renrilio.R
import sk.gov.renrilio.activities.AddFarmerActivity
import sk.gov.renrilio.activities.AddFarmerOfflineActivity
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.util.DropDownUtil

class PlaceSelector2Fragment : DialogFragment() {

    lateinit var ward: TextView
    lateinit var gpu: TextView
    lateinit var block: TextView
    lateinit var district: TextView
    lateinit var submit: Button
    lateinit var progressBar: ProgressBar
    /**
     * Set only when a stored assigned place exists, so reading it on the other path throws
     * UninitializedPropertyAccessException.
     */
    lateinit var assignedPlace: AssignedPlace2
    lateinit var dropDownUtil: DropDownUtil
    /**
     * Entries the block popup offers, and the list searched when a block menu item is picked.
     */
    var availableBlocks = ArrayList<Block>()
    /**
     * After a block pick this may be the block's own GPU list, so it is replaced with a new list
     * rather than cleared.
     */
    var availableGpus = ArrayList<GPU>()
    /**
     * After a GPU pick this may be the GPU's own ward list, and it is likewise replaced rather
     * than cleared.
     */
    var availableWards = ArrayList<Ward>()
    /**
     * Null means that level is not chosen; the submit button needs selectedWard set.
     */
    var selectedBlock: Block? = null
    var selectedGpu: GPU? = null
    var selectedWard: Ward? = null
    var selectedDistrict: District? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_place_selector2, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The districts of this helper are the root of every popup and lookup below.
        dropDownUtil = DropDownUtil(activity as Context)
        progressBar = view.findViewById(R.id.progressBar)
        district = view.findViewById(R.id.district)
        submit = view.findViewById(R.id.submit)
        ward = view.findViewById(R.id.ward)
        gpu = view.findViewById(R.id.gpu)
        block = view.findViewById(R.id.block)

        // The add-farmer screen opens only with a ward chosen; the district check only shows a
        // toast.
        submit.setOnClickListener {
            if (selectedDistrict == null) {
                Toast.makeText(
                    activity as Context,
                    "District not selected",
                    Toast.LENGTH_SHORT
                )
                    .show()
            }
            if(selectedWard!=null) {
                // Online mode sends only the ward; offline mode also sends the GPU, block and
                // district above it.
                if (!Constants.OFFLINE_MODE) {
                    val intent = Intent(activity as Context, AddFarmerActivity::class.java)
                    val wardJson = Gson().toJson(selectedWard)
                    intent.putExtra("ward", wardJson)
                    activity?.startActivity(intent)
                    dismiss()
                } else {
                    val intent = Intent(activity as Context, AddFarmerOfflineActivity::class.java)
                    var placeJson = Gson().toJson(selectedWard)
                    intent.putExtra("ward", placeJson)
                    // Copies without their child lists keep the JSON extras down to the chosen level
                    // and not the whole subtree below it; the places the popups read keep theirs.
                    placeJson = Gson().toJson(selectedGpu?.copy(wards = null))
                    intent.putExtra("gpu", placeJson)
                    placeJson = Gson().toJson(selectedBlock?.copy(gpus = null))
                    intent.putExtra("block", placeJson)
                    // With no district chosen the safe call yields null, and Gson writes the text
                    // null as the extra.
                    placeJson = Gson().toJson(selectedDistrict?.copy(blocks = null))
                    intent.putExtra("district", placeJson)
                    activity?.startActivity(intent)
                    dismiss()
                }
            }else {
                Toast.makeText(
                    activity as Context,
                    "Ward not selected",
                    Toast.LENGTH_SHORT
                )
                    .show()
                // The dialog stays open, so that a ward can still be picked.
                return@setOnClickListener
            }
            dismiss()
        }

        dropDownUtil = DropDownUtil(activity as Context)

        // The assigned place is read as JSON under the key assignedPlace; with no activity or no
        // stored value this stays null.
        val assignedPlaceJson = activity?.let {
            SharedPref.getString(
                it,
                "assignedPlace"
            )
        }
        if (assignedPlaceJson != null) {
            assignedPlace = Gson().fromJson(assignedPlaceJson, AssignedPlace2::class.java)
            setData2(assignedPlace)
        } else {
            // With nothing assigned, every level is chosen freely, starting from the district
            // popup.
            configureDistrictPopup()
        }

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Only installs the click listener; the menu is rebuilt from dropDownUtil.districts on each
     * click, so it always shows the current list.
     */
    private fun configureDistrictPopup() {
        district.setOnClickListener {
            val popup = PopupMenu(activity as Context, it)
            for (d in dropDownUtil.districts) {
                // The item id is the district id, which setSelectedDistrict uses to find the
                // district again; equal group and order keep insertion order.
                popup.menu.add(1, d.id, 1, d.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                district.text = item.title
                setSelectedDistrict(item.itemId)
                // Drop the blocks of a previously chosen district, and the block, GPU and ward
                // picked in it
                availableBlocks.clear()
                availableGpus = ArrayList()
                availableWards = ArrayList()
                selectedBlock = null
                selectedGpu = null
                selectedWard = null
                block.text = ""
                gpu.text = ""
                ward.text = ""
                // Throws if the chosen district has no block list, because both values are forced
                // non-null.
                for (b in selectedDistrict!!.blocks!!) {
                    availableBlocks.add(b)
                }
                // Re-arms the block listener so it reads the refilled availableBlocks.
                configureBlockupPopup()
                return@setOnMenuItemClickListener true
            }
        }
    }

    /**
     * Linear search by id; with no match the previous selectedDistrict stays as it was.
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
     * Searches only the blocks of selectedDistrict, and throws if no district is chosen or it has
     * no block list.
     */
    private fun setSelectedBlock(blockId: Int) {
        for (b in selectedDistrict?.blocks!!) {
            if (b.id == blockId) {
                selectedBlock = b
                break
            }
        }
    }

    /**
     * Adds at most one block per call, the first with that id.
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
     * Needs selectedBlock set by setSelectedBlock beforehand; searches only that block's GPUs.
     */
    private fun setAvailableGpu(gpuId: Int) {
        for (g in selectedBlock?.gpus!!) {
            if (g.id == gpuId) {
                availableGpus.add(g)
                break
            }
        }
    }

    private fun setSelectedGpu(gpuId: Int) {
        for (g in selectedBlock?.gpus!!) {
            if (g.id == gpuId) {
                selectedGpu = g
                break
            }
        }
    }

    /**
     * No break here, so every ward in the GPU with that id is added.
     */
    private fun setAvailableWard(wardId: Int) {
        for (w in selectedGpu?.wards!!) {
            if (w.id == wardId) {
                availableWards.add(w)
            }
        }
    }

    /**
     * No break, so the last ward with that id wins.
     */
    private fun setSelectedWard(wardId: Int) {
        for (w in selectedGpu?.wards!!) {
            if (w.id == wardId) {
                selectedWard = w
            }
        }
    }

    /**
     * Uses the deepest level the assigned place lists: wards first, then GPUs, then blocks, then
     * the district alone, and otherwise offers a free district choice.
     */
    private fun setData2(assignedPlace: AssignedPlace2) {
        if (assignedPlace.wards != null && assignedPlace.wards!!.size > 0) {
            assignedPlace.district!!.id.let {
                setSelectedDistrict(it)
                district.text = selectedDistrict?.name
                // Each GPU is looked up under each block, and the wards under each GPU found, so
                // wards under several GPUs or blocks are all offered. The last ones found stay
                // shown until a ward is picked.
                for (b in assignedPlace.blocks!!) {
                    setSelectedBlock(b.id)
                    block.text = b.name
                    for (g in assignedPlace.gpus!!) {
                        // Skips GPUs not under the current block. For example, with blocks A and B
                        // and GPU g under B, g is skipped for A, then selected for B, and its
                        // wards are added.
                        if (selectedBlock?.gpus!!.none { it.id == g.id }) continue
                        setSelectedGpu(g.id)
                        gpu.text = g.name
                        for (w in assignedPlace.wards!!) {
                            setAvailableWard(w.id)
                        }
                    }
                }
                configureWardPopup()
            }
            } else if (assignedPlace.gpus != null && assignedPlace.gpus!!.size > 0) {
                assignedPlace.district?.id.let {
                    setSelectedDistrict(it!!)
                    district.text = assignedPlace.district!!.name
                    // The GPUs are looked up under every block, so GPUs under several blocks are
                    // all offered. The last block stays shown until a GPU is picked.
                    for (b in assignedPlace.blocks!!) {
                        setSelectedBlock(b.id)
                        block.text = b.name
                        for (g in assignedPlace.gpus!!) {
                            setAvailableGpu(g.id)
                        }
                    }
                    // Only the GPU popup is armed here, so the block stays fixed to the last block
                    // looked up until a GPU pick moves it.
                    configureGpuPopup()
                }
            } else if (assignedPlace.blocks != null && assignedPlace.blocks!!.size > 0) {
            assignedPlace.district?.id.let {
                setSelectedDistrict(it!!)
                for (b in assignedPlace.blocks!!) {
                    // The block popup offers only the assigned blocks that exist in the chosen
                    // district.
                    setAvailableBlock(b.id)
                }
                configureBlockupPopup()
            }
            // Sets selectedDistrict to the district object from the stored place, replacing the
            // one found in DropDownUtil.
            displayAssignedDistrict(assignedPlace.district)
        } else if (assignedPlace.district != null) {
            setSelectedDistrict(assignedPlace.district!!.id)
            // Every block of the assigned district becomes available.
            availableBlocks = selectedDistrict?.blocks!!
            configureBlockupPopup()
            district.text = assignedPlace.district!!.name
        } else {
            district.text = "Select District"
            configureDistrictPopup()
        }
    }

    /**
     * Shows the given district's name and makes that exact object the selected district; a null
     * gives empty text and no selection.
     */
    fun displayAssignedDistrict(dist: District?){
        district.text = dist?.name
        selectedDistrict = dist
    }


    /**
     * Like the district popup, it rebuilds the menu from availableBlocks on each click, using
     * block ids as item ids.
     */
    private fun configureBlockupPopup() {
        block.setOnClickListener {
            val popup = PopupMenu(activity as Context, it)
            for (b in availableBlocks) {
                popup.menu.add(1, b.id, 1, b.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                block.text = item.title.toString()
                // The picked block is found by the menu id among the blocks offered.
                for (b in availableBlocks) {
                    if (b.id == item.itemId) {
                        selectedBlock = b
                        break
                    }
                }
                // This points at the block's own GPU list. Picking another block swaps the list in
                // and drops the GPU and ward picked under the block before.
                availableGpus = selectedBlock?.gpus!!
                availableWards = ArrayList()
                selectedGpu = null
                selectedWard = null
                gpu.text = ""
                ward.text = ""
                configureGpuPopup()
                return@setOnMenuItemClickListener true
            }
        }
    }

    private fun configureGpuPopup() {
        gpu.setOnClickListener {
            val popup = PopupMenu(activity as Context, it)
            // GPU ids serve as item ids, which is how the pick is matched back below.
            for (g in availableGpus) {
                popup.menu.add(1, g.id, 1, g.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                gpu.text = item.title
                for (g in availableGpus) {
                    if (item.itemId == g.id) {
                        selectedGpu = g
                        break
                    }
                }
                // A GPU under another assigned block takes that block along.
                selectedDistrict?.blocks?.find { it.gpus?.contains(selectedGpu) == true }?.let {
                    selectedBlock = it
                    block.text = it.name
                }
                // This points at the GPU's own ward list, as with the GPUs above, and drops the
                // ward picked under the GPU before.
                availableWards = selectedGpu?.wards!!
                selectedWard = null
                ward.text = ""
                // The ward popup needs to be re-armed so that it reads the new availableWards.
                configureWardPopup()
                return@setOnMenuItemClickListener true
            }
        }
    }

    private fun configureWardPopup() {
        ward.setOnClickListener {
            val popup = PopupMenu(activity as Context, it)
            // Ward ids serve as item ids; matching by id below finds the ward under whichever GPU
            // holds it.
            for (w in availableWards) {
                popup.menu.add(1, w.id, 1, w.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener { item ->
                ward.text = item.title
                // A ward under another assigned GPU or block takes them along.
                selectedDistrict?.blocks?.forEach { b ->
                    b.gpus?.find { g -> g.wards?.any { it.id == item.itemId } == true }?.let {
                        selectedBlock = b
                        selectedGpu = it
                        block.text = b.name
                        gpu.text = it.name
                    }
                }
                // By now selectedGpu is the GPU that holds the ward, so the search by id finds it
                // there.
                setSelectedWard(item.itemId)
                return@setOnMenuItemClickListener true
            }
        }
    }
}
