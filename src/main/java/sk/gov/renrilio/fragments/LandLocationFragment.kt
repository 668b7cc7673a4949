/*
 * Lets the user pick a land location as a cascade of district, block, GPU and ward, each chosen
 * from a popup menu. Checking the box can instead fill all four from a home location passed as
 * JSON in the arguments. Choosing at one level resets the text and picks below it, shows the next
 * level, hides the ones under it and calls onDeselect on a listener kept in the companion object.
 * The listener's onSelected is called only from the ward text watcher, whenever the ward text
 * changes. onViewCreated must bind the views before the watcher and the district popup are set up.
 */
package sk.gov.renrilio.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import sk.gov.renrilio.R
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.LandDetail
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.util.DropDownUtil

class LandLocationFragment : Fragment() {
    companion object {
        /**
         * Held in the companion object, so one listener is shared by every instance of the
         * fragment; until one is set, every call through ?. does nothing.
         */
        var onLandDetailSelected: OnLandDetailSelectedListener? = null

        fun setOnLandDetailSelectedListener(listener: OnLandDetailSelectedListener) {
            this.onLandDetailSelected = listener
        }

    }

    interface OnLandDetailSelectedListener {
        /**
         * Any of the four parts can be null, because onSelected is also sent when the ward text is
         * reset to a placeholder.
         */
        fun onSelected(landLocation: Location)
        fun onDeselect()
    }

    /**
     * Gson fills this from the "location" argument, matching JSON keys to these property names.
     */
    class Location(
        var district: District?,
        var block: Block?,
        var gpu: GPU?,
        var ward: Ward?,

        )

    lateinit var blockLabel: TextView
    lateinit var gpuLabel: TextView
    lateinit var districtLabel: TextView
    lateinit var wardLabel: TextView
    lateinit var landLocation: CheckBox
    lateinit var district: TextView
    lateinit var block: TextView
    lateinit var gpu: TextView
    lateinit var ward: TextView
    lateinit var dropDownUtil: DropDownUtil
    lateinit var homeLocation: Location
    /**
     * The chain picked so far; each of these is looked up only among the children of the one above
     * it.
     */
    var selectedDistrict: District? = null
    var selectedBlock: Block? = null
    var selectedGPU: GPU? = null
    var selectedWard: Ward? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_land_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        district = view.findViewById(R.id.district)
        block = view.findViewById(R.id.block)
        gpu = view.findViewById(R.id.gpu)
        ward = view.findViewById(R.id.ward)
        landLocation = view.findViewById(R.id.landLocation)
        districtLabel = view.findViewById(R.id.districtLabel)
        blockLabel = view.findViewById(R.id.blockLabel)
        gpuLabel = view.findViewById(R.id.gpuLabel)
        wardLabel = view.findViewById(R.id.wardLabel)
        dropDownUtil = DropDownUtil(requireActivity())
        // Registered before the prefill below, so the ward text set in displayLocationData already
        // reaches onSelected.
        setWardListener()
        val location = arguments?.getString("location")
        val landDetailJson = arguments?.getString("landDetail")
        val gson = Gson()
        homeLocation = gson.fromJson(location, Location::class.java)
        val landDetail = gson.fromJson(landDetailJson, LandDetail::class.java)
        // configureDistrictPopup sends onDeselect first, and the prefill that follows then sends
        // onSelected, so a prefilled screen ends in the selected state.
        configureDistrictPopup()
        // landDetail is used only as a flag: any non-null value checks the box and fills in the
        // home location.
        if (landDetail != null) {
            landLocation.isChecked = true
            displayLocationData()
        }
        // Added after the isChecked assignment above, so that assignment does not run
        // displayLocationData a second time.
        landLocation.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                displayLocationData()
            } else {
                onLandDetailSelected?.onDeselect()
                block.visibility = View.GONE
                gpu.visibility = View.GONE
                ward.visibility = View.GONE
                blockLabel.visibility = View.GONE
                gpuLabel.visibility = View.GONE
                wardLabel.visibility = View.GONE
                district.text = ""
                selectedDistrict = null
                selectedBlock = null
                selectedGPU = null
                selectedWard = null
            }
        }

    }

    /**
     * The selections are assigned before any text, and the ward text is set last, so the watcher's
     * onSelected receives all four home values.
     */
    private fun displayLocationData() {
        selectedDistrict = homeLocation.district
        selectedGPU = homeLocation.gpu
        selectedBlock = homeLocation.block
        selectedWard = homeLocation.ward
        block.visibility = View.VISIBLE
        gpu.visibility = View.VISIBLE
        ward.visibility = View.VISIBLE
        gpuLabel.visibility = View.VISIBLE
        wardLabel.visibility = View.VISIBLE
        blockLabel.visibility = View.VISIBLE
        district.text = selectedDistrict?.name
        block.text = selectedBlock?.name
        gpu.text = selectedGPU?.name
        ward.text = selectedWard?.name
    }

    fun configureDistrictPopup() {
        onLandDetailSelected?.onDeselect()
        // Menu item ids are district ids, and setSelectedDistrict uses them to find the district
        // again.
        district.setOnClickListener {
            val popup = PopupMenu(activity, it)
            dropDownUtil.districts.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                block.text = "Select Block"
                // The old block is dropped so that it cannot be sent with the new district.
                selectedBlock = null
                district.error = null
                district.clearFocus()
                setSelectedDistrict(it.itemId)
                district.text = it.title
                configureBlockPopup(selectedDistrict?.blocks)
                return@setOnMenuItemClickListener true
            }

        }
    }

    /**
     * Linear scan: if ids repeat, the last match wins, and if none matches, selectedDistrict keeps
     * its previous value.
     */
    fun setSelectedDistrict(districtId: Int) {
        dropDownUtil.districts.forEach { it ->
            if (it.id == districtId) {
                selectedDistrict = it
            }
        }
    }

    /**
     * Each call replaces the block click listener, which captures this list, so the popup always
     * shows the blocks of the latest district.
     */
    fun configureBlockPopup(blocks: java.util.ArrayList<Block>?) {
        onLandDetailSelected?.onDeselect()
        block.visibility = View.VISIBLE
        blockLabel.visibility = View.VISIBLE
        gpuLabel.visibility = View.GONE
        gpu.visibility = View.GONE
        wardLabel.visibility = View.GONE
        ward.visibility = View.GONE
        block.setOnClickListener {
            val popup = PopupMenu(activity, it)
            blocks!!.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                setSelectedBlock(it.itemId)
                // Cleared before the ward text is reset, so the notification that reset triggers
                // carries no GPU or ward of the block before.
                selectedGPU = null
                selectedWard = null
                gpu.text = "Select GPU"
                ward.text = "Select Ward"
                block.error = null
                block.clearFocus()
                block.text = it.title
                // Moves the cascade one level down with the GPUs of the block just chosen.
                configureGpuPopup(selectedBlock?.gpus)

                return@setOnMenuItemClickListener true
            }
        }
    }

    /**
     * Searches only the current district's blocks, with the same last-match and no-match rules as
     * setSelectedDistrict.
     */
    fun setSelectedBlock(blockId: Int) {
        selectedDistrict?.blocks!!.forEach { it ->
            if (it.id == blockId) {
                selectedBlock = it
            }
        }
    }

    /**
     * Shows the GPU level and hides the ward level, which stays hidden until a GPU is picked.
     */
    fun configureGpuPopup(gpus: java.util.ArrayList<GPU>?) {
        onLandDetailSelected?.onDeselect()
        gpuLabel.visibility = View.VISIBLE
        gpu.visibility = View.VISIBLE
        wardLabel.visibility = View.GONE
        ward.visibility = View.GONE
        gpu.setOnClickListener {
            val popup = PopupMenu(activity, it)
            gpus!!.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                selectedWard = null
                // This reset triggers onSelected while selectedGPU still holds the previous GPU,
                // because setSelectedGpu runs only on the next line; configureWardPopup then sends
                // onDeselect.
                ward.text = "Select Ward"
                gpu.error = null
                gpu.clearFocus()
                setSelectedGpu(it.itemId)
                gpu.text = it.title
                configureWardPopup(selectedGPU?.wards)
                return@setOnMenuItemClickListener true
            }

        }
    }

    /**
     * Looks only among the current block's GPUs; the last match wins, and a missing id leaves
     * selectedGPU as it was.
     */
    fun setSelectedGpu(gpuId: Int) {
        selectedBlock?.gpus!!.forEach {
            if (it.id == gpuId) {
                selectedGPU = it
            }
        }
    }

    /**
     * Last level, so nothing below it is hidden; onDeselect is sent until a ward is picked.
     */
    fun configureWardPopup(wards: ArrayList<Ward>?) {
        onLandDetailSelected?.onDeselect()
        wardLabel.visibility = View.VISIBLE
        ward.visibility = View.VISIBLE
        ward.setOnClickListener {
            val popup = PopupMenu(activity, it)
            wards!!.forEach {
                popup.menu.add(1, it.id, 1, it.name)
            }
            popup.show()
            popup.setOnMenuItemClickListener {
                ward.error = null
                ward.clearFocus()
                // The ward is looked up before its title is set, so the onSelected triggered by
                // the title carries the full chain.
                setSelectedWard(it.itemId)
                ward.text = it.title
                return@setOnMenuItemClickListener true
            }
        }
    }

    /**
     * Looks only among the current GPU's wards, with the same match rules as the other lookups.
     */
    fun setSelectedWard(wardId: Int) {
        selectedGPU?.wards!!.forEach {
            if (it.id == wardId) {
                selectedWard = it
            }
        }
    }

    /**
     * Only afterTextChanged acts. It fires on every change to the ward text, including placeholder
     * resets and prefill, and sends the current picks as a new Location.
     */
    fun setWardListener() {
        ward.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                return
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                return
            }

            override fun afterTextChanged(s: Editable?) {
                onLandDetailSelected?.onSelected(Location(selectedDistrict, selectedBlock, selectedGPU, selectedWard))
            }

        })
    }
}
