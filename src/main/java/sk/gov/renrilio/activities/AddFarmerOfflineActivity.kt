/*
 * Replaces two steps of the parent form: the place comes straight from the intent instead of the
 * cached lists, and saving hands the farmer to the detail screen instead of the server.
 */
package sk.gov.renrilio.activities

import android.content.Intent
import com.google.gson.Gson
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.District
import sk.gov.renrilio.entities.GPU
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.entities.offline.OfflineFarmer

/**
 * Adds a farmer while offline: AddFarmerActivity's form with the place passed as "district",
 * "block", "gpu" and "ward" JSON. The basic details start a new OfflineFarmer.offlineFarmer, and
 * FarmDetailActivity opens on it for the rest; going back from there saves it on the device
 * through the listener OfflineActivity registered.
 */
class AddFarmerOfflineActivity : AddFarmerActivity() {

    override fun setPlace() {
        val gson = Gson()
        // An absent extra parses to null. A null ward then makes the parent's onCreate leave the
        // place to be picked by hand.
        selectedDistrict = gson.fromJson(intent.getStringExtra("district"), District::class.java)
        selectedBlock = gson.fromJson(intent.getStringExtra("block"), Block::class.java)
        selectedGpu = gson.fromJson(intent.getStringExtra("gpu"), GPU::class.java)
        selectedWard = gson.fromJson(intent.getStringExtra("ward"), Ward::class.java)
    }

    /** Runs once the form's checks pass; keeps the farmer on the device instead of sending it. */
    override fun saveToCloud() {
        // OfflineFarmer has the Farmer JSON names, so the form's farmer converts through JSON.
        OfflineFarmer.offlineFarmer = Gson().fromJson(Gson().toJson(getFarmerDetail()), OfflineFarmer::class.java)
        // offlineFarmer is assigned before the start because FarmDetailActivity works on that
        // shared object.
        startActivity(Intent(this, FarmDetailActivity::class.java))
        // Finishing the form here means going back from FarmDetailActivity does not return to it.
        finish()
    }
}
