/*
 * Reuses the parent registration form. It first resolves a passed ward to its full district,
 * block, GPU and ward chain from the cached place lists, then shows that chain as fixed button
 * labels.
 */
package sk.gov.renrilio.activities

import android.os.Bundle
import android.view.View
import com.google.gson.Gson
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.util.DropDownUtil

/**
 * Staff register a farmer online in the ward picked in PlaceSelector2Fragment ("ward": Ward JSON).
 * It is the registration form of FarmerRegistrationActivity with the place fixed to that ward and
 * the GPU, block and district holding it; the form closes once the save is acknowledged.
 */
open class AddFarmerActivity : FarmerRegistrationActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = "Add Farmer"
        // Must run before selectedWard and the other selected places are read below.
        setPlace()
        // A ward not found leaves the place to be picked as on the registration form.
        if (selectedWard == null) return
        // Clearing the district button's listener keeps the fixed place from being picked again
        // from there.
        btnDistrict.setOnClickListener(null)
        btnDistrict.text = selectedDistrict?.name
        btnBlock.text = selectedBlock?.name
        btnGpu.text = selectedGpu?.name
        btnWard.text = selectedWard?.name
        for (view in listOf(btnBlock, btnGpu, btnWard)) view.visibility = View.VISIBLE
    }

    /** Finds the ward passed, and the GPU, block and district holding it, in the cached districts. */
    protected open fun setPlace() {
        val ward = Gson().fromJson(intent.getStringExtra("ward"), Ward::class.java) ?: return
        for (district in DropDownUtil(this).districts)
            for (block in district.blocks.orEmpty())
                for (gpu in block.gpus.orEmpty())
                    // The loops go on after a match, so if the ward id turned up under two GPUs,
                    // the last one found would be kept.
                    gpu.wards?.find { it.id == ward.id }?.let {
                        selectedDistrict = district
                        selectedBlock = block
                        selectedGpu = gpu
                        selectedWard = it
                    }
    }
}
