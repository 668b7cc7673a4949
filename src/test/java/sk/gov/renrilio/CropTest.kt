/*
 * Drives the farm screen's crop and PIS tabs through taps and typing, against a stub server whose
 * stored records each test seeds and then checks. open signs in as one of the phone-number roles
 * in the companion object and opens the seed farmer. The helpers cropRows and pisRows turn list
 * rows into pipe-joined strings so a whole list can be compared at once. PIS status moves from 1
 * (applied) to 2 (verified) to 3 (approved), or to 0 (rejected). The server's records are what
 * prove a save happened, so failures are injected with failNext just before the tap they should
 * hit.
 */
package sk.gov.renrilio

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.fragments.CropDetail2Fragment
import sk.gov.renrilio.fragments.CropDetailFragment
import sk.gov.renrilio.entities.CropDetail
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.fragments.CropListFragment
import sk.gov.renrilio.fragments.OrganicCropDetailFragment
import sk.gov.renrilio.fragments.PLIListFragment3
import sk.gov.renrilio.fragments.PliDetail2Fragment
import stubserver.arr
import stubserver.dbl
import stubserver.int
import stubserver.json
import stubserver.obj
import stubserver.str
import java.io.File

/**
 * Crops are added and edited from the Crop Detail tab, a PIS claim is applied for on a
 * harvested crop, and officers verify, approve or reject it from the PIS Detail tab.
 */
class CropTest : AppTestBase() {

    /**
     * Set on the first open; its being initialized is what tells open that a user is signed in and
     * must be logged out first.
     */
    private lateinit var drawer: DrawerActivity
    /**
     * The farm screen of the most recent open, shared by the helpers and the tests that follow it.
     */
    private lateinit var farm: FarmDetailActivity

    /**
     * Logging out the earlier drawer first lets a test switch roles partway through, as the
     * status-button test does in its loop over two roles.
     */
    private fun open(phone: String): FarmDetailActivity {
        if (::drawer.isInitialized) logOut(drawer)
        drawer = signIn(phone)
        farm = openFarmer(drawer)
        return farm
    }

    /**
     * Each row becomes "crop|seed quantity|area", for example "Ginger|40.0 kg|1.5 hectare", so the
     * order and the formatting of the rows are checked together.
     */
    private fun cropRows(crops: CropListFragment) = rows(crops.recyclerView).map { row ->
        listOf(R.id.cropName, R.id.seedQty, R.id.areaShown).joinToString("|") { row.findViewById<TextView>(it).text }
    }

    /**
     * Each row becomes "crop|quantity|amount|status label|user", where the label, such as
     * "Verified By ", depends on the status and the user is the first name of the last person to
     * act.
     */
    private fun pisRows(plis: PLIListFragment3) = rows(plis.recyclerView).map { row ->
        listOf(R.id.crop, R.id.qty, R.id.amount, R.id.status, R.id.user).joinToString("|") { row.findViewById<TextView>(it).text }
    }

    /**
     * setText replaces the field's whole text in one step, so a key listener never sees single
     * keys; typeKeys is the version that lets the listener filter the input.
     */
    private fun View.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Types [text] into the field key by key, as a keyboard does, so that the field's key listener filters it. */
    private fun View.typeKeys(id: Int, text: String) = findViewById<EditText>(id).text.run { clear(); append(text) }

    /**
     * The seeded user ids match the last digit of the role phone numbers, so firstName(5) is the
     * data-entry operator who created a claim.
     */
    private fun firstName(userId: Int) = server.users.need(userId).str("firstName")

    /** A PIS claim on a crop of the seed farmer, as the server holds it after an application. */
    private fun pis(cropId: Int, status: Int) = server.plis.save(
        json(
            "farmerId" to 1, "cropDetailId" to cropId, "quantity" to "100", "amount" to "2000.0", "marketingCompany" to 1,
            "status" to status, "receivedDate" to "15-01-2025", "referenceNo" to "R-1", "createdBy" to server.userJson(5),
        )
    )

    /** A harvested crop of the seed farmer. */
    private fun crop(id: Int, name: String) = server.crops.save(
        json("farmerId" to 1, "crop" to json("id" to id, "name" to name, "seedUnit" to 1), "areaShown" to "1", "seedQuantityInKg" to 5.0, "yieldInKg" to 300)
    ).int("id")!!

    /** Opens the PIS dialog of the PIS tab's row for [cropName]. */
    private fun openPis(plis: PLIListFragment3, cropName: String): PliDetail2Fragment {
        // single makes the test fail if no row, or more than one row, shows that crop name.
        rows(plis.recyclerView).single { it.findViewById<TextView>(R.id.crop).text == cropName }.findViewById<View>(R.id.call).performClick()
        // The detail opens as a dialog in the list's child fragment manager, not the activity's,
        // so it is looked up there.
        return plis.childFragmentManager.shown()
    }

    /** Answers the remarks dialog with [button] after typing [remarks]. */
    private fun answerRemarks(remarks: String, button: Int) {
        // The remarks prompt is a plain alert dialog whose custom view is the EditText itself,
        // which is why the view can be cast directly.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(remarks)
        // The positive button confirms the action and the negative button rejects the claim, as
        // the district-admin test shows by getting status 0.
        dialog.getButton(button).performClick()
    }

    /**
     * New crops are added through CropDetail2Fragment. After the save, the new row comes after the
     * seeded crop.
     */
    @Test
    fun addsACrop() {
        open(DATA_ENTRY)
        val crops: CropListFragment = tab(farm, 4)
        crops.addNew.performClick()
        val form = crops.childFragmentManager.shown<CropDetail2Fragment>()
        val view = form.requireView()
        // The second crop in the picker is Cardamom, and choosing it fills the seed unit, which is
        // checked as "Kg".
        choose(form.cropName, 2)
        assertEquals("Kg", form.seedUnit.text.toString())
        view.type(R.id.areaShown, "0.5")
        view.type(R.id.seedQty, "3")
        view.type(R.id.numberOfLabour, "2")
        view.type(R.id.expenditure, "500")
        // The picker's months count from zero, so month 5 is stored as "06" in the saved
        // showingDate.
        pickDate(form.sowingDate, 2025, 5, 10)
        choose(form.addFertilizer, 2)
        assertEquals("Farmyard Manure", form.fertilizersParent.getChildAt(0).findViewById<TextView>(R.id.tagName).text.toString())
        form.submit.performClick()
        // The dialog removes itself only once the server accepts the save, so waiting for this
        // also waits for the reply.
        waitUntil { !form.isAdded }

        assertEquals(listOf("Ginger|40.0 kg|1.5 hectare", "Cardamom|3.0 kg|0.5 hectare"), cropRows(crops))
        val saved = server.crops.where("farmerId", 1).single { it.obj("crop")?.int("id") == 2 }
        assertEquals("0.5", saved.str("areaShown"))
        assertEquals(2, saved.int("numberOfLabour"))
        assertEquals(500, saved.int("expenditure"))
        assertEquals("10-06-2025", saved.str("showingDate"))
        // Choosing the second fertilizer adds a tag view under fertilizersParent, and the save
        // sends it as fertilizerDetails holding that fertilizer's id.
        assertEquals(2, saved.arr("fertilizerDetails")[0].asJsonObject.obj("fertilizer")!!.int("id"))

        // Opening the farmer again reads the list back from the server, which shows that the new
        // row was stored and not only added in memory.
        val reloaded: CropListFragment = tab(openFarmer(drawer), 4)
        assertEquals(listOf("Ginger|40.0 kg|1.5 hectare", "Cardamom|3.0 kg|0.5 hectare"), cropRows(reloaded))
    }

    /**
     * The existing crop opens in CropDetailFragment as read-only, with submit hidden, until edit
     * is tapped.
     */
    @Test
    fun editsACrop() {
        open(DATA_ENTRY)
        val crops: CropListFragment = tab(farm, 4)
        rows(crops.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val form = crops.childFragmentManager.shown<CropDetailFragment>()
        assertEquals(View.GONE, form.submit.visibility)
        form.edit.performClick()
        val view = form.requireView()
        view.type(R.id.areaShown, "2")
        view.type(R.id.numberOfLabour, "4")
        view.type(R.id.expenditure, "700")
        form.submit.performClick()
        waitUntil { !form.isAdded }

        assertEquals(listOf("Ginger|40.0 kg|2 hectare"), cropRows(crops))
        val saved = server.crops.need(1)
        assertEquals("2", saved.str("areaShown"))
        assertEquals(4, saved.int("numberOfLabour"))
        assertEquals(700, saved.int("expenditure"))
        // The server stores a yield of 900 for the edited crop, and later claims are checked
        // against that yield.
        assertEquals(900, saved.int("yieldInKg"))
        // Saving an edit must update the crop in place, so the server still holds only the one
        // seeded crop.
        assertEquals(1, server.crops.all().size)
    }

    /**
     * Each submit shows the first missing field's error and stops there, so the fields are filled
     * one at a time in the order the form checks them.
     */
    @Test
    fun cropFormRefusesIncompleteCropsAndFutureDates() {
        open(DATA_ENTRY)
        val crops: CropListFragment = tab(farm, 4)
        crops.addNew.performClick()
        val form = crops.childFragmentManager.shown<CropDetail2Fragment>()
        val view = form.requireView()
        form.submit.performClick()
        assertEquals("Crop not selected", form.cropName.error)
        choose(form.cropName, 3)
        form.submit.performClick()
        assertEquals("Area shown cannot be empty", form.areaShown.error)
        view.type(R.id.areaShown, "1")
        form.submit.performClick()
        assertEquals("Number of labour cannot be empty", form.numberOfLabour.error)
        view.type(R.id.numberOfLabour, "1")
        form.submit.performClick()
        assertEquals("Seed Quantity Cannot be empty", form.seedQty.error)
        view.type(R.id.seedQty, "1")
        form.submit.performClick()
        assertEquals("Expenditure cannot be empty", form.expenditure.error)
        view.type(R.id.expenditure, "1")
        form.submit.performClick()
        assertEquals("Sowing Date not selected", form.sowingDate.error)
        // Lets any pending request finish, so the count below would catch a save that slipped
        // through.
        idle()
        assertEquals(1, server.crops.all().size)

        // Both date pickers must refuse days after now, whatever day the test runs.
        for (date in listOf(form.sowingDate, form.harvestingDate)) {
            val picker = datePicker(date)
            assertTrue(picker.datePicker.maxDate <= System.currentTimeMillis())
            picker.dismiss()
        }
    }

    /**
     * A PIS claim is started from a crop row's pis button. The seed crop is the one harvested, and
     * an extra Cardamom crop makes sure the right row is used.
     */
    @Test
    fun appliesForAPisOnAHarvestedCrop() {
        crop(2, "Cardamom")
        open(DATA_ENTRY)
        val crops: CropListFragment = tab(farm, 4)
        rows(crops.recyclerView)[0].findViewById<View>(R.id.pis).performClick()
        val form = crops.childFragmentManager.shown<PliDetail2Fragment>()
        choose(form.marketingCompany, 1)
        form.quantity.setText("100")
        // The amount follows the quantity as it is typed: 100 gives 2000.0 here, and 150 gives
        // 3000.0 in the edit test.
        assertEquals("2000.0", form.amount.text.toString())
        pickDate(form.date, 2025, 0, 15)
        form.receiptNo.setText("R-77")
        form.addReceipt.performClick()
        // The receipt image is taken from the gallery, and the server keeps it as a file under
        // uploads/pis_document, which is checked below.
        pickFromGallery(farm, form.childFragmentManager)
        form.submit.performClick()
        waitUntil { !form.isAdded }

        val saved = server.plis.all().single()
        assertEquals(1, saved.int("cropDetailId"))
        assertEquals(1, saved.int("farmerId"))
        assertEquals("100", saved.str("quantity"))
        assertEquals("2000.0", saved.str("amount"))
        // A new claim always starts as status 1, applied, and createdBy is the signed-in
        // data-entry user, id 5.
        assertEquals(1, saved.int("status"))
        assertEquals(1, saved.int("marketingCompany"))
        assertEquals("15-01-2025", saved.str("receivedDate"))
        assertEquals("R-77", saved.str("referenceNo"))
        assertEquals(5, saved.obj("createdBy")!!.int("id"))
        assertTrue(File(server.dataDir, "uploads/pis_document/${saved.str("supportingDocument")}").isFile)

        // The list moved the updated crop to its end; each row still opens the crop it shows.
        rows(crops.recyclerView).single { it.findViewById<TextView>(R.id.cropName).text == "Ginger" }.findViewById<View>(R.id.pis).performClick()
        // cropDetail must be the crop of the tapped row, not the crop that used to sit at that
        // position before the list was reordered.
        assertEquals("Ginger", crops.childFragmentManager.shown<PliDetail2Fragment>().cropDetail?.crop?.name)

        // Tab 3 is the PIS list, and it is read from a freshly opened farmer, so it shows what the
        // server returns.
        val reloaded: PLIListFragment3 = tab(openFarmer(drawer), 3)
        assertEquals(listOf("Ginger|100 KG|Rs 2000.0|Created By |${firstName(5)}"), pisRows(reloaded))
    }

    @Test
    fun pisIsRefusedUnlessTheCropIsHarvestedAndTheClaimIsComplete() {
        // The Maize crop is saved with no yieldInKg, which is what makes it count as not
        // harvested.
        server.crops.save(json("farmerId" to 1, "crop" to json("id" to 3, "name" to "Maize", "seedUnit" to 1), "areaShown" to "1", "seedQuantityInKg" to 5.0))
        open(DATA_ENTRY)
        val crops: CropListFragment = tab(farm, 4)
        rows(crops.recyclerView)[1].findViewById<View>(R.id.pis).performClick()
        idle()
        assertEquals("The crop is not harvested yet!!", ShadowToast.getTextOfLatestToast())
        // A refused crop opens no dialog at all, so the toast is the only result.
        assertTrue(crops.childFragmentManager.fragments.none { it is PliDetail2Fragment })

        rows(crops.recyclerView)[0].findViewById<View>(R.id.pis).performClick()
        val form = crops.childFragmentManager.shown<PliDetail2Fragment>()
        form.submit.performClick()
        // Unlike the crop form, the PIS form reports each missing field with a toast, one at a
        // time: the date first, then the company, then the quantity.
        assertEquals("Date not selected", ShadowToast.getTextOfLatestToast())
        pickDate(form.date, 2025, 0, 15)
        form.submit.performClick()
        assertEquals("Marketing company not selected", ShadowToast.getTextOfLatestToast())
        choose(form.marketingCompany, 2)
        form.submit.performClick()
        assertEquals("Quantity cannot be empty", ShadowToast.getTextOfLatestToast())
        // 901 is more than the seeded crop's yield, so the claim is refused even though everything
        // else is filled in.
        form.quantity.setText("901")
        form.submit.performClick()
        assertEquals("Incentive quantity cannot be greater than crop yield quantity", ShadowToast.getTextOfLatestToast())
        idle()
        assertTrue(server.plis.all().isEmpty())

        val picker = datePicker(form.date)
        assertTrue(picker.datePicker.maxDate <= System.currentTimeMillis())
    }

    /**
     * A data-entry user edits a claim in place. The form stays open and confirms with a toast
     * instead of closing.
     */
    @Test
    fun editsAPisFromThePisTab() {
        pis(1, 1)
        open(DATA_ENTRY)
        val plis: PLIListFragment3 = tab(farm, 3)
        val form = openPis(plis, "Ginger")
        form.edit.performClick()
        form.quantity.setText("150")
        assertEquals("3000.0", form.amount.text.toString())
        form.submit.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Pli detail saved successfully" }

        val saved = server.plis.all().single()
        assertEquals("150", saved.str("quantity"))
        assertEquals("3000.0", saved.str("amount"))
        // Sending the edit must keep the claim's farmer, and server.plis.all().single() shows that
        // no second claim was created.
        assertEquals(1, saved.int("farmerId"))
        assertEquals(listOf("Ginger|150 KG|Rs 3000.0|Created By |${firstName(5)}"), pisRows(plis))
    }

    /**
     * A block officer sees verify on an applied claim. Confirming it with remarks moves it to
     * status 2 and records the officer, id 3, as updatedBy.
     */
    @Test
    fun blockOfficerVerifiesAnAppliedPis() {
        pis(1, 1)
        open(BLOCK_OFFICER)
        val plis: PLIListFragment3 = tab(farm, 3)
        val form = openPis(plis, "Ginger")
        assertEquals("Applied", form.receivedStatus.text.toString())
        assertEquals(View.VISIBLE, form.verify.visibility)
        form.verify.performClick()
        answerRemarks("Receipt checked", DialogInterface.BUTTON_POSITIVE)
        waitUntil { !form.isAdded }

        assertEquals("PIS updated successfully!!!", ShadowToast.getTextOfLatestToast())
        val saved = server.plis.need(1)
        assertEquals(2, saved.int("status"))
        assertEquals("Receipt checked", saved.str("remarks"))
        assertEquals(3, saved.obj("updatedBy")!!.int("id"))
        assertEquals(listOf("Ginger|100 KG|Rs 2000.0|Verified By |${firstName(3)}"), pisRows(plis))
    }

    /**
     * On a verified claim, status 2, the approving authority's approve button moves it to 3. Empty
     * remarks are stored as "-".
     */
    @Test
    fun approvingAuthorityApprovesAVerifiedPis() {
        pis(1, 2)
        open(APPROVING_AUTHORITY)
        val plis: PLIListFragment3 = tab(farm, 3)
        val form = openPis(plis, "Ginger")
        assertEquals(View.VISIBLE, form.approve.visibility)
        form.approve.performClick()
        answerRemarks("", DialogInterface.BUTTON_POSITIVE)
        waitUntil { !form.isAdded }

        val saved = server.plis.need(1)
        assertEquals(3, saved.int("status"))
        assertEquals("-", saved.str("remarks"))
        assertEquals(7, saved.obj("updatedBy")!!.int("id"))
        assertEquals(listOf("Ginger|100 KG|Rs 2000.0|Approved By |${firstName(7)}"), pisRows(plis))
    }

    /**
     * A district admin uses the verify button too, but answering with the negative button rejects
     * the claim, status 0, and keeps the typed remarks.
     */
    @Test
    fun districtAdminRejectsAnAppliedPis() {
        pis(1, 1)
        open(DISTRICT_ADMIN)
        val plis: PLIListFragment3 = tab(farm, 3)
        val form = openPis(plis, "Ginger")
        form.verify.performClick()
        answerRemarks("No receipt", DialogInterface.BUTTON_NEGATIVE)
        waitUntil { !form.isAdded }

        val saved = server.plis.need(1)
        assertEquals(0, saved.int("status"))
        assertEquals("No receipt", saved.str("remarks"))
        assertEquals(listOf("Ginger|100 KG|Rs 2000.0|Rejected By |${firstName(2)}"), pisRows(plis))
    }

    /**
     * Covers three kinds of failed reply: a status change, an edit, and a receipt upload. For the
     * first two the dialog stays open, no success toast is shown and the server keeps the old
     * values.
     */
    @Test
    fun pisRepliesWithAnErrorStatusAreNotShownAsDone() {
        pis(1, 1)
        crop(3, "Maize")
        // A claim saved with no createdBy, so its row's user field is empty.
        server.plis.save(json("farmerId" to 1, "cropDetailId" to crop(2, "Cardamom"), "quantity" to "10", "amount" to "200.0", "status" to 1))
        open(BLOCK_OFFICER)
        val plis: PLIListFragment3 = tab(farm, 3)
        rows(plis.recyclerView)[0].findViewById<View>(R.id.user).performClick()
        // Tapping a row's user name opens that user's profile, passing the creator's id, 5, as the
        // uid extra.
        assertEquals(5, shadowOf(farm).nextStartedActivity.getIntExtra("uid", 0))

        val verified = openPis(plis, "Ginger")
        verified.verify.performClick()
        server.failNext("api/pis/status")
        answerRemarks("", DialogInterface.BUTTON_POSITIVE)
        waitForReplies()
        // A failed status reply must leave the dialog open and show no success toast; dismiss then
        // closes it by hand so the next openPis finds a fresh dialog.
        assertTrue(verified.isAdded && !ShadowToast.showedToast("PIS updated successfully!!!"))
        verified.dismiss()

        val form = openPis(plis, "Ginger")
        form.edit.performClick()
        form.quantity.setText("150")
        server.failNext("api/pis")
        form.submit.performClick()
        waitForReplies()
        assertTrue(form.isAdded && !ShadowToast.showedToast("Pli detail saved successfully"))
        // Both claims are still applied, and the seeded claim's quantity is still 100, so the
        // failed edit changed nothing on the server.
        assertEquals(listOf(1, 1), server.plis.all().map { it.int("status") })
        assertEquals("100", server.plis.need(1).str("quantity"))

        form.addReceipt.performClick()
        pickFromGallery(farm, form.childFragmentManager)
        server.failNext("/receipt")
        form.submit.performClick()
        waitForReplies()
        // When only the receipt upload fails, the claim itself is already saved, as the list below
        // shows quantity 150, but the dialog stays open and reports the failed upload.
        assertEquals("Unable to upload images", ShadowToast.getTextOfLatestToast())
        assertTrue(form.isAdded)
        // The saved claim moved to the end; the row now showing the claim without a creator names nobody.
        assertEquals(listOf("Cardamom|10 KG|Rs 200.0|Created By |", "Ginger|150 KG|Rs 3000.0|Created By |${firstName(5)}"), pisRows(plis))

        // A new claim whose receipt upload failed is sent again as the same claim.
        val crops: CropListFragment = tab(farm, 4)
        // Maize is harvested here because crop gives it a yield, so its pis button opens a claim
        // form.
        rows(crops.recyclerView).single { it.findViewById<TextView>(R.id.cropName).text == "Maize" }.findViewById<View>(R.id.pis).performClick()
        val claim = crops.childFragmentManager.shown<PliDetail2Fragment>()
        choose(claim.marketingCompany, 1)
        claim.quantity.setText("100")
        pickDate(claim.date, 2025, 0, 15)
        claim.addReceipt.performClick()
        pickFromGallery(farm, claim.childFragmentManager)
        server.failNext("/receipt")
        claim.submit.performClick()
        waitForReplies()
        claim.submit.performClick()
        waitUntil { !claim.isAdded }
        // The two seeded claims plus one: the second submit after the failed upload did not create
        // a fourth claim.
        assertEquals(3, server.plis.all().size)
    }

    @Test
    fun pisStatusButtonsFollowRoleAndStatus() {
        pis(1, 1)
        pis(crop(2, "Cardamom"), 2)
        pis(crop(3, "Maize"), 3)
        /** Per role: crop -> verify, approve and edit visible. */
        val expected = mapOf(
            BLOCK_OFFICER to mapOf("Ginger" to "true|false|true", "Cardamom" to "false|false|true", "Maize" to "false|false|true"),
            APPROVING_AUTHORITY to mapOf("Ginger" to "false|false|false", "Cardamom" to "false|true|false", "Maize" to "false|false|false"),
        )
        // open logs out the previous role before signing in the next, so each role sees the list
        // as that user.
        for ((phone, buttons) in expected) {
            open(phone)
            val plis: PLIListFragment3 = tab(farm, 3)
            for ((cropName, shown) in buttons) {
                val form = openPis(plis, cropName)
                val actual = listOf(form.verify, form.approve, form.edit).joinToString("|") { "${it.visibility == View.VISIBLE}" }
                assertEquals("$phone on $cropName", shown, actual)
                // Each dialog is dismissed and the queue drained before the next row is tapped, so
                // openPis finds only one shown dialog.
                form.dismiss()
                idle()
            }
        }
        assertEquals(listOf(1, 2, 3), server.plis.all().map { it.int("status") })
    }

    /**
     * Two 500 replies, one for an add and one for an edit, must leave each dialog open and the
     * server unchanged.
     */
    @Test
    fun cropDialogsStayOpenWhenTheServerRefusesTheSave() {
        open(DATA_ENTRY)
        val crops: CropListFragment = tab(farm, 4)
        crops.addNew.performClick()
        val add = crops.childFragmentManager.shown<CropDetail2Fragment>()
        choose(add.cropName, 2)
        // Every required field gets "1", which is just enough to pass the form's checks so that
        // the request reaches the server.
        listOf(R.id.areaShown, R.id.seedQty, R.id.numberOfLabour, R.id.expenditure).forEach { add.requireView().type(it, "1") }
        pickDate(add.sowingDate, 2025, 5, 10)
        server.failNext("api/crops", 500)
        add.submit.performClick()
        waitForReplies()
        assertTrue(add.isAdded)

        rows(crops.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val edit = crops.childFragmentManager.shown<CropDetailFragment>()
        edit.edit.performClick()
        listOf(R.id.numberOfLabour, R.id.expenditure).forEach { edit.requireView().type(it, "4") }
        server.failNext("api/crops", 500)
        edit.submit.performClick()
        waitForReplies()
        assertTrue(edit.isAdded)
        // The refused edit never reached storage, so the seeded crop still has no expenditure.
        assertEquals(null, server.crops.need(1).int("expenditure"))
        assertEquals(1, server.crops.all().size)
    }

    /**
     * The labour field's key filter drops the decimal point while the seed quantity keeps it, so
     * "2.5" becomes 25 labourers and "30.5" stays 30.5 kg. The filter works in both the edit and
     * the add dialog.
     */
    @Test
    fun cropDialogsTakeWholeNumbersOfLabour() {
        open(DATA_ENTRY)
        val crops: CropListFragment = tab(farm, 4)
        rows(crops.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val edit = crops.childFragmentManager.shown<CropDetailFragment>()
        edit.edit.performClick()
        // typeKeys, not type, so the key filter sees the input.
        edit.requireView().typeKeys(R.id.numberOfLabour, "2.5")
        edit.requireView().typeKeys(R.id.seedQty, "30.5")
        edit.requireView().type(R.id.expenditure, "700")
        edit.submit.performClick()
        waitUntil { !edit.isAdded }
        assertEquals(25, server.crops.need(1).int("numberOfLabour"))
        assertEquals(30.5, server.crops.need(1).dbl("seedQuantityInKg")!!, 0.0)

        crops.addNew.performClick()
        val add = crops.childFragmentManager.shown<CropDetail2Fragment>()
        add.requireView().typeKeys(R.id.numberOfLabour, "2.5")
        assertEquals("25", add.numberOfLabour.text.toString())
    }

    /**
     * Two crops added to an offline farmer must both show in the list, so the second must not
     * overwrite the first.
     */
    @Test
    fun twoCropsAddedOfflineAreBothKept() {
        drawer = signIn(DATA_ENTRY)
        // The offline farmer exists only as JSON under the offlineFarmers preference, so the list
        // is built from what is stored there.
        SharedPref.putString(app, "offlineFarmers", Gson().toJson(listOf(OfflineFarmer(firstName = "Ravi Kumar", phoneNumber = "9123456789"))))
        val offline = openOffline()
        rows(offline.list)[0].findViewById<View>(R.id.call).performClick()
        // Tapping the offline row starts the farm screen, and next returns that started activity.
        farm = next(offline)
        val crops: CropListFragment = tab(farm, 4)
        for (crop in listOf(2, 3)) {
            crops.addNew.performClick()
            val add = crops.childFragmentManager.shown<CropDetail2Fragment>()
            choose(add.cropName, crop)
            listOf(R.id.areaShown, R.id.seedQty, R.id.numberOfLabour, R.id.expenditure).forEach { add.requireView().type(it, "1") }
            pickDate(add.sowingDate, 2025, 5, 10)
            add.submit.performClick()
            // Each add is drained before the next starts, so both saves are applied one after the
            // other.
            idle()
        }
        assertEquals(listOf("Cardamom|1.0 kg|1 hectare", "Maize|1.0 kg|1 hectare"), cropRows(crops))
    }

    @Test
    fun organicCropDialogTakesPicksAndLooseNumbersAndKeepsARefusedSave() {
        var added: Boolean? = null
        OrganicCropDetailFragment.setOnCropDetailUpdateListener(object : OrganicCropDetailFragment.OnCropDetailUpdateListener {
            override fun onUpdate(cropDetail: CropDetail, isEdit: Boolean) { added = !isEdit }
        })
        open(DATA_ENTRY)
        val form = OrganicCropDetailFragment()
        form.arguments = Bundle().apply { putInt("farmerId", 1) }
        form.show(farm.supportFragmentManager, null)
        idle()
        choose(form.addFertilizer, 2)
        choose(form.cropName, 2)
        listOf(R.id.areaShown, R.id.seedQty, R.id.expenditure).forEach { form.requireView().type(it, "1") }
        // The literal text "null" in income is saved as no income instead of failing the number
        // check, as the assertion on income shows.
        form.requireView().type(R.id.income, "null")
        server.failNext("api/crops", 500)
        form.submit.performClick()
        waitForReplies()
        // After the refused save the dialog stays open with its picks, so the second submit below
        // can send the same input again.
        assertTrue(form.isAdded)

        form.submit.performClick()
        waitUntil { !form.isAdded }
        val saved = server.crops.where("farmerId", 1).single { it.obj("crop")?.int("id") == 2 }
        assertEquals(1, saved.int("expenditure"))
        assertEquals(null, saved.int("income"))
        // Only the second, successful submit calls the listener, and with isEdit false.
        assertEquals(true, added)
    }

    /**
     * The phone numbers of the seeded users for each role; each ends in that user's id.
     */
    companion object {
        const val DISTRICT_ADMIN = "9000000002"
        const val BLOCK_OFFICER = "9000000003"
        const val DATA_ENTRY = "9000000005"
        const val APPROVING_AUTHORITY = "9000000007"
    }
}
