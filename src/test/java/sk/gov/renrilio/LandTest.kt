/*
 * Runs the land-parcel screens end to end against a stub server and checks each outcome twice: in
 * the rows shown on the Land Detail tab and in the records the server holds. openLands must run
 * first, because it signs in, opens a farmer's hub and sets drawer and farm. Later steps reuse
 * those two to catch launched activities and to reopen the farmer for a fresh load. rowTexts
 * flattens rows into "parcha|area|pH" strings, so one list comparison checks both content and
 * order. Failure cases arm server.failNext before a submit, then check that the screen stays open
 * and that nothing was stored or duplicated.
 */
package sk.gov.renrilio

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LandDetailActivity
import sk.gov.renrilio.activities.LocationPickerActivity
import sk.gov.renrilio.activities.SoilHealthActivity
import sk.gov.renrilio.fragments.LandDetailFragment
import sk.gov.renrilio.fragments.LandDetailsFragment
import sk.gov.renrilio.fragments.SoilHealthFragment
import stubserver.int
import stubserver.json
import stubserver.obj
import stubserver.str
import java.io.File

/**
 * A data entry operator adds, edits and deletes a farmer's land parcels and records their
 * soil health, from the Land Detail tab of the farmer hub.
 */
class LandTest : AppTestBase() {

    /**
     * Set by openLands and reused to reopen the farmer, so a test can confirm that a change
     * survives a fresh load rather than only the in-memory list.
     */
    private lateinit var drawer: DrawerActivity
    /**
     * The hub that launches LandDetailActivity; tests hand it to next to obtain the activity it
     * started.
     */
    private lateinit var farm: FarmDetailActivity

    private fun openLands(phone: String = DATA_ENTRY): LandDetailsFragment {
        drawer = signIn(phone)
        farm = openFarmer(drawer)
        // Tab index 1 is the Land Detail tab, which yields the LandDetailsFragment.
        return tab(farm, 1)
    }

    /**
     * Each row becomes its three texts joined by "|"; a land with no soil reading ends in an empty
     * field, as in "P-100|2.5 acres|", and after a pH of 11 is saved it reads "P-100|2.5
     * acres|11".
     */
    private fun rowTexts(lands: LandDetailsFragment) = rows(lands.recyclerView).map { row ->
        listOf(R.id.parchaNo, R.id.totalArea, R.id.soilPh).joinToString("|") { row.findViewById<TextView>(it).text }
    }

    /** Fills the new-land form up to, not including, the parcha image. */
    private fun fillNewLand(land: LandDetailActivity) {
        land.findViewById<EditText>(R.id.parchaNo).setText("200")
        land.findViewById<EditText>(R.id.khasraNo).setText("20/1")
        land.findViewById<EditText>(R.id.totalLand).setText("3.5")
        land.findViewById<EditText>(R.id.netAreaCultivated).setText("3")
        // Spinner position 1 for land type is read back from the server as landType 1 in
        // addsALandWithItsParchaImageAndTenant.
        choose(land.findViewById(R.id.landType), 1)
        choose(land.findViewById(R.id.parchaType), 0)
        // The form refuses to save while this box is clear, which landFormRefusesIncompleteParcels
        // relies on to reach its last refusal.
        land.findViewById<CheckBox>(R.id.landLocation).isChecked = true
    }

    private fun submit(land: LandDetailActivity) {
        land.findViewById<View>(R.id.submit).performClick()
        // Tests read toasts right after this returns, so work posted by the click has to run
        // first.
        idle()
    }

    /** Picks a location on LocationPickerActivity and hands its result back, as the system does. */
    private fun pickLocation(land: LandDetailActivity, latitude: String, longitude: String) {
        land.findViewById<View>(R.id.pickLocation).performClick()
        // The intent the pick button started for a result; the same intent is reused below to
        // route the answer back.
        val request = startedForResult(land)
        val picker: LocationPickerActivity = launch(request.intent)
        picker.findViewById<EditText>(R.id.latitude).setText(latitude)
        picker.findViewById<EditText>(R.id.longitude).setText(longitude)
        picker.findViewById<View>(R.id.submit).performClick()
        // Feeds the picker's result code and data back into the land screen, since no system is
        // there to deliver them.
        shadowOf(land).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        idle()
        // The shown latitude must equal the typed string exactly, for example "27.33".
        assertEquals(latitude, land.findViewById<TextView>(R.id.latitude).text.toString())
    }

    /**
     * A null name gives a path ending in "null", which is not a file, so the isFile checks fail
     * when no parcha name was stored.
     */
    private fun storedParcha(name: String?) = File(server.dataDir, "uploads/land_parcha/$name")

    @Test
    fun addsALandWithItsParchaImageAndTenant() {
        val lands = openLands()
        // The add button must be visible for the data-entry sign-in; otherwise the flow below
        // could not start.
        assertEquals(View.VISIBLE, lands.addNew.visibility)
        lands.addNew.performClick()
        val land: LandDetailActivity = next(farm)
        fillNewLand(land)
        // Man power position 1 is stored as manPower 1.
        choose(land.findViewById(R.id.manPower), 1)
        land.findViewById<EditText>(R.id.name).setText("Ram Tenant")
        land.findViewById<EditText>(R.id.aadharNumber).setText("432143214321")
        land.findViewById<EditText>(R.id.phone).setText("9111111111")
        land.findViewById<EditText>(R.id.address).setText("Lower Field")
        pickLocation(land, "27.33", "88.61")
        land.findViewById<View>(R.id.uploadParcha).performClick()
        pickFromGallery(land, land.supportFragmentManager)
        submit(land)
        // The activity finishing is the signal that the save completed.
        waitUntil { land.isFinishing }

        // The seeded P-100 parcel stays first and the new one is appended after it.
        assertEquals(listOf("P-100|2.5 acres|", "200|3.5 acres|"), rowTexts(lands))
        // single fails on zero or on more than one match, so this also proves the save did not
        // create a duplicate.
        val saved = server.lands.where("farmerId", 1).single { it.str("parchaNo") == "200" }
        assertEquals("20/1", saved.str("khasraNo"))
        assertEquals(1, saved.int("landType"))
        assertEquals(1, saved.int("manPower"))
        // The form never sets a ward, yet the stored record carries 1111.
        assertEquals(1111, saved.int("ward"))
        assertEquals("Ram Tenant", saved.obj("tenantFarmer")!!.str("name"))
        assertEquals("9111111111", saved.obj("tenantFarmer")!!.str("phoneNumber"))
        assertTrue(storedParcha(saved.str("parcha")).isFile)
        // Coordinates are stored as strings and compared with zero tolerance, so 27.33 must come
        // back exactly.
        assertEquals(27.33, saved.str("latitude")!!.toDouble(), 0.0)
        assertEquals(88.61, saved.str("longitude")!!.toDouble(), 0.0)

        val reloaded: LandDetailsFragment = tab(openFarmer(drawer), 1)
        assertEquals(listOf("P-100|2.5 acres|", "200|3.5 acres|"), rowTexts(reloaded))
    }

    @Test
    fun editsALandAndItsTenant() {
        // Seeds man power and a tenant, so the edit passes the man-power check without a choice
        // being made.
        server.lands.need(1).apply { addProperty("manPower", 1); add("tenantFarmer", json("name" to "Pasang Tamang")) }
        val lands = openLands()
        rows(lands.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val land: LandDetailActivity = next(farm)
        // The detail screen opens read-only; submit appears only after edit is pressed.
        assertEquals(View.GONE, land.findViewById<View>(R.id.submit).visibility)
        land.findViewById<View>(R.id.edit).performClick()
        land.findViewById<EditText>(R.id.khasraNo).setText("101/2")
        land.findViewById<EditText>(R.id.totalLand).setText("4.0")
        land.findViewById<EditText>(R.id.name).setText("Pasang Dorje Tamang")
        land.findViewById<View>(R.id.uploadParcha).performClick()
        pickFromGallery(land, land.supportFragmentManager)
        submit(land)
        waitUntil { land.isFinishing }

        assertEquals(listOf("P-100|4.0 acres|"), rowTexts(lands))
        val saved = server.lands.need(1)
        assertEquals("101/2", saved.str("khasraNo"))
        // Size is stored as a string under farmSizeInAcres and parsed here, with the row above
        // showing "4.0 acres".
        assertEquals(4.0, saved.str("farmSizeInAcres")!!.toDouble(), 0.0)
        assertEquals(1111, saved.int("ward"))
        assertEquals("Pasang Dorje Tamang", saved.obj("tenantFarmer")!!.str("name"))
        // After a new image is chosen, the frame holds exactly one child view.
        assertEquals(1, land.findViewById<ViewGroup>(R.id.frame).childCount)
        assertTrue(storedParcha(saved.str("parcha")).isFile)
    }

    @Test
    fun deletesALandAfterConfirmation() {
        val lands = openLands()
        rows(lands.recyclerView)[0].findViewById<View>(R.id.delete).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The local list emptying is the sign that the confirmed delete finished.
        waitUntil { lands.landDetails.isEmpty() }

        assertEquals(emptyList<String>(), rowTexts(lands))
        assertTrue(server.lands.where("farmerId", 1).isEmpty())
    }

    @Test
    fun landFormRefusesIncompleteParcels() {
        val lands = openLands()
        lands.addNew.performClick()
        val land: LandDetailActivity = next(farm)
        submit(land)
        // Checks run in a fixed order and only the first failure is reported: parcha number,
        // khasra, man power, parcha image, then location.
        assertEquals("Khatiyan Number cannot be empty", ShadowToast.getTextOfLatestToast())
        land.findViewById<EditText>(R.id.parchaNo).setText("200")
        submit(land)
        assertEquals("Khasra Number cannot be empty", ShadowToast.getTextOfLatestToast())
        fillNewLand(land)
        submit(land)
        assertEquals("Man Power not selected", ShadowToast.getTextOfLatestToast())
        choose(land.findViewById(R.id.manPower), 0)
        submit(land)
        assertEquals("Parcha Image not selected", ShadowToast.getTextOfLatestToast())
        land.findViewById<View>(R.id.uploadParcha).performClick()
        pickFromGallery(land, land.supportFragmentManager)
        land.findViewById<CheckBox>(R.id.landLocation).isChecked = false
        submit(land)
        assertEquals("Land location not selected properly", ShadowToast.getTextOfLatestToast())

        // Only the seeded land exists, so no refused attempt reached the server.
        assertEquals(1, server.lands.all().size)
        assertTrue(!land.isFinishing)
    }

    @Test
    fun recordsSoilHealthForALand() {
        val lands = openLands()
        rows(lands.recyclerView)[0].findViewById<View>(R.id.soilHealth).performClick()
        val soil = lands.childFragmentManager.shown<SoilHealthFragment>()
        // Fills the fields with 1 to 11 in SOIL_FIELDS order, so nitrogen is "1", organic matter
        // "10" and pH "11".
        SOIL_FIELDS.forEachIndexed { i, id -> soil.requireView().findViewById<EditText>(id).setText("${i + 1}") }
        soil.submit.performClick()
        // The sheet being removed or detached marks a finished save.
        waitUntil { soil.isRemoving || !soil.isAdded }

        assertEquals("Soil Health saved successfully", ShadowToast.getTextOfLatestToast())
        // The row's third column now shows the saved pH.
        assertEquals(listOf("P-100|2.5 acres|11"), rowTexts(lands))
        val stored = server.lands.need(1).obj("soilHealth")!!
        assertEquals("1", stored.str("nitrogen"))
        assertEquals("10", stored.str("organicMatter"))
        assertEquals("11", stored.str("ph"))

        val reloaded: LandDetailsFragment = tab(openFarmer(drawer), 1)
        assertEquals(listOf("P-100|2.5 acres|11"), rowTexts(reloaded))
    }

    @Test
    fun soilHealthNeedsAllElevenReadings() {
        val lands = openLands()
        rows(lands.recyclerView)[0].findViewById<View>(R.id.soilHealth).performClick()
        val soil = lands.childFragmentManager.shown<SoilHealthFragment>()
        // Eleven rounds, each leaving exactly one field empty and the rest at "5".
        for (empty in SOIL_FIELDS) {
            SOIL_FIELDS.forEach { id -> soil.requireView().findViewById<EditText>(id).setText(if (id == empty) "" else "5") }
            val toasts = ShadowToast.shownToastCount()
            soil.submit.performClick()
            idle()
            // Counting toasts ensures each submit raised its own message, so a stale toast from an
            // earlier round cannot satisfy the check.
            assertEquals(toasts + 1, ShadowToast.shownToastCount())
            assertEquals("All fields are mandatory", ShadowToast.getTextOfLatestToast())
        }
        assertNull(server.lands.need(1).obj("soilHealth"))
    }

    @Test
    fun newLandIsSavedOnceThroughABadSizeARefusedSaveAndARefusedParcha() {
        val lands = openLands()
        lands.addNew.performClick()
        val land: LandDetailActivity = next(farm)
        fillNewLand(land)
        choose(land.findViewById(R.id.manPower), 0)
        land.findViewById<View>(R.id.uploadParcha).performClick()
        pickFromGallery(land, land.supportFragmentManager)
        // "1/2" is refused as not a valid number before any request is made.
        land.findViewById<EditText>(R.id.totalLand).setText("1/2")
        submit(land)
        assertEquals("Total land is not a valid number", ShadowToast.getTextOfLatestToast())

        land.findViewById<EditText>(R.id.totalLand).setText("3.5")
        // The next save request answers 500.
        server.failNext("1/lands", 500)
        submit(land)
        waitForReplies()
        // After the failed save, the latest toast text still reads the earlier message.
        assertEquals("Total land is not a valid number", ShadowToast.getTextOfLatestToast())
        // This time the parcha upload answers 500, which keeps the activity open with "Unable to
        // upload images".
        server.failNext("parcha", 500)
        submit(land)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to upload images" }
        assertTrue(!land.isFinishing)

        submit(land)
        waitUntil { land.isFinishing }
        assertEquals(listOf("P-100|2.5 acres|", "200|3.5 acres|"), rowTexts(lands))
        // Across three refused or failed attempts and one success, exactly one record with parcha
        // "200" exists.
        assertEquals(1, server.lands.all().count { it.str("parchaNo") == "200" })
    }

    @Test
    fun olderLandDialogKeepsTenantEditsAndRefusals() {
        server.lands.need(1).apply { addProperty("manPower", 1); add("tenantFarmer", json("name" to "Pasang Tamang")) }
        openLands()
        val dialog = LandDetailFragment()
        // The dialog takes the farmer id and the land record as JSON text.
        dialog.arguments = Bundle().apply { putInt("farmerId", 1); putString("landDetail", server.lands.need(1).toString()) }
        dialog.show(farm.supportFragmentManager, null)
        idle()
        dialog.fab.performClick()
        dialog.name!!.setText("Pasang Dorje Tamang")
        // An empty size is refused with the same message as a malformed one.
        dialog.farmSize.setText("")
        dialog.submit.performClick()
        assertEquals("Total land is not a valid number", ShadowToast.getTextOfLatestToast())

        dialog.farmSize.setText("4.0")
        dialog.uploadParchaImage.performClick()
        pickFromGallery(farm, dialog.childFragmentManager)
        server.failNext("1/lands", 500)
        dialog.submit.performClick()
        waitForReplies()
        assertEquals("Total land is not a valid number", ShadowToast.getTextOfLatestToast())
        server.failNext("parcha", 500)
        dialog.submit.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to upload images" }
        assertTrue(dialog.isAdded)
        // Although the parcha upload failed, the server already holds the new tenant name and
        // size, so the record was saved before the image step failed.
        assertEquals("Pasang Dorje Tamang", server.lands.need(1).obj("tenantFarmer")!!.str("name"))
        assertEquals(4.0, server.lands.need(1).str("farmSizeInAcres")!!.toDouble(), 0.0)
    }

    @Test
    fun refusedDeleteKeepsTheLand() {
        val lands = openLands()
        // The next delete request answers 403.
        server.failNext("api/lands/", 403)
        rows(lands.recyclerView)[0].findViewById<View>(R.id.delete).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitForReplies()
        // The row stays in the list after the refused delete.
        assertEquals(listOf("P-100|2.5 acres|"), rowTexts(lands))
    }

    @Test
    fun soilFormIsEditableAndKeepsARefusedSave() {
        val lands = openLands()
        rows(lands.recyclerView)[0].findViewById<View>(R.id.soilHealth).performClick()
        val soil = lands.childFragmentManager.shown<SoilHealthFragment>()
        // Nitrogen uses the edittext_rounded background, the look of an editable field.
        assertEquals(R.drawable.edittext_rounded, shadowOf(soil.nitrogen.background).createdFromResId)
        SOIL_FIELDS.forEach { id -> soil.requireView().findViewById<EditText>(id).setText("5") }
        server.failNext("soil-health", 500)
        soil.submit.performClick()
        waitForReplies()
        assertTrue(soil.isAdded)
        assertEquals(listOf("P-100|2.5 acres|"), rowTexts(lands))
        // The failed save leaves the sheet open, the pH column empty and no reading stored.
        assertNull(server.lands.need(1).obj("soilHealth"))
    }

    @Test
    fun olderSoilScreenSubmitsAfterEditingASavedReading() {
        // Set before the activity is built, so the role is in place when the screen starts.
        Constants.SELECTED_ROLE = "ROLE_FIELD_OFFICER"
        // The saved reading holds only a pH, so the other ten readings are absent and the submit
        // after edit is refused.
        val land = server.lands.need(1).apply { add("soilHealth", json("ph" to "6")) }
        val intent = Intent(app, SoilHealthActivity::class.java).putExtra("landDetail", land.toString())
        val soil = Robolectric.buildActivity(SoilHealthActivity::class.java, intent).setup().get()
        soil.edit.performClick()
        soil.submit.performClick()
        assertEquals("All fields are mandatory", ShadowToast.getTextOfLatestToast())
    }

    companion object {
        /**
         * Phone number that openLands signs in with by default.
         */
        const val DATA_ENTRY = "9000000005"

        /** N, P, K, B, S, Fe, Cu, Zn, Mn, organic matter, pH. */
        val SOIL_FIELDS = listOf(
            R.id.nitrogen, R.id.phosphorus, R.id.potassium, R.id.boron, R.id.sulphur, R.id.iron,
            R.id.copper, R.id.zinc, R.id.manganese, R.id.organicMatter, R.id.soilPh,
        )
    }
}
