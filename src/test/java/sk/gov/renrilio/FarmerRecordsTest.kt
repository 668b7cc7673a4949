/*
 * Exercises the farmer hub's record tabs: for each record kind it adds or edits through the tab's
 * dialog, checks the stub server's store and the tab's list, and usually reopens the farmer to see
 * the data reload. open signs in by phone, logging out any previous session first, and keeps the
 * drawer and hub in fields so that reopen can open the same farmer again from the same drawer.
 * Form tests submit an empty form and then fill one field per step, so the expected toasts fix the
 * order in which each dialog validates. Failure tests use server.failNext to refuse a single
 * request and check that nothing is reported as saved and the dialog stays open. Tabs are reached
 * by index: 1 land, 2 documents, 4 crops, 5 benefits, 6 bank, 7 insurance, 8 family, 9 livestock.
 */
package sk.gov.renrilio

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LandDetailActivity
import sk.gov.renrilio.fragments.BankDetailFragment
import sk.gov.renrilio.fragments.BenefitDetailFragment
import sk.gov.renrilio.fragments.BenefitListFragment
import sk.gov.renrilio.fragments.CropDetailFragment
import sk.gov.renrilio.fragments.CropListFragment
import sk.gov.renrilio.fragments.DocumentDetailFragment2
import sk.gov.renrilio.fragments.FamilyListFragment
import sk.gov.renrilio.fragments.FamilyMemberFragment
import sk.gov.renrilio.fragments.FullScreenImageView
import sk.gov.renrilio.fragments.GeneralImageFetcherFragment
import sk.gov.renrilio.fragments.InsuranceDetailFragment
import sk.gov.renrilio.fragments.InsuranceListFragment
import sk.gov.renrilio.fragments.LandDetailsFragment
import sk.gov.renrilio.fragments.LivestockDetailFragment
import sk.gov.renrilio.fragments.LivestockListFragment
import stubserver.idOf
import stubserver.int
import stubserver.json
import stubserver.obj
import stubserver.str
import java.io.File

/**
 * Documents, benefits, bank details, insurance, family members and livestock of a
 * farmer, kept from the farmer hub's tabs; and which roles may add or edit them there.
 */
class FarmerRecordsTest : AppTestBase() {

    /**
     * The current session's drawer. It is lateinit so that open can use isInitialized to tell
     * whether there is a session to end.
     */
    private lateinit var drawer: DrawerActivity
    /**
     * The hub opened by the last call to open; reopen does not replace it.
     */
    private lateinit var farm: FarmDetailActivity

    /**
     * Defaults to the data entry user, who sees the add and edit controls on every tab.
     */
    private fun open(phone: String = DATA_ENTRY): FarmDetailActivity {
        // Logging out first lets a single test sign in as several users in turn, as the
        // permissions test does.
        if (::drawer.isInitialized) logOut(drawer)
        drawer = signIn(phone)
        farm = openFarmer(drawer)
        return farm
    }

    /**
     * A fresh hub shows what the server now holds, not what the old tab kept in memory.
     */
    private fun reopen() = openFarmer(drawer)

    /**
     * Each row becomes one string of the given columns joined by "|". For example, a benefit row
     * named Bio-fertilizer with quantity 5 gives "Bio-fertilizer|5".
     */
    private fun texts(list: RecyclerView, vararg ids: Int) =
        rows(list).map { row -> ids.joinToString("|") { row.findViewById<TextView>(it).text } }

    /**
     * A FloatingActionButton hides with an animation, so isOrWillBeHidden is checked instead of
     * visibility, which can still read VISIBLE while the button animates out.
     */
    private fun visible(view: View) = if (view is FloatingActionButton) !view.isOrWillBeHidden else view.visibility == View.VISIBLE

    /**
     * Comparing toast counts before and after the click tells a new toast from an older one with
     * the same text. null means the click showed no toast.
     */
    private fun toastAfter(click: View): String? {
        val count = ShadowToast.shownToastCount()
        click.performClick()
        idle()
        return if (ShadowToast.shownToastCount() > count) ShadowToast.getTextOfLatestToast() else null
    }

    /**
     * A dialog leaves its fragment manager once its save succeeds, so result is read only after
     * that point.
     */
    private fun <T> waitSaved(dialog: Fragment, result: () -> T): T {
        waitUntil { !dialog.isAdded }
        return result()
    }

    @Test
    fun uploadsADocumentImage() {
        open()
        val documents: DocumentDetailFragment2 = tab(farm, 2)
        documentRow(documents, "Land Record").findViewById<View>(R.id.change).performClick()
        // pickFromGallery answers the image chooser that the change link opened inside the
        // documents fragment.
        pickFromGallery(farm, documents.childFragmentManager)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Image uploaded successfully" }

        val saved = server.documents.where("farmerId", 1).single()
        // The saved record refers to document id 2, the Land Record row.
        assertEquals(2, saved.idOf("document"))
        // The file must exist in the server's upload folder, and the row's picture must open that
        // same path.
        assertTrue(File(server.dataDir, "uploads/document/${saved.str("fileName")}").isFile)
        assertTrue(shownImage(documents, "Land Record").endsWith("/uploads/document/${saved.str("fileName")}"))

        // Reopening shows that the path comes back from the server, not from the first tab's
        // memory.
        val reloaded: DocumentDetailFragment2 = tab(reopen(), 2)
        assertTrue(shownImage(reloaded, "Land Record").endsWith("/uploads/document/${saved.str("fileName")}"))
    }

    private fun documentRow(documents: DocumentDetailFragment2, title: String): View {
        val parent = documents.requireView().findViewById<LinearLayout>(R.id.documentParent)
        return (0 until parent.childCount).map { parent.getChildAt(it) }.single { it.findViewById<TextView>(R.id.title).text == title }
    }

    /** The image path the full-screen viewer opens when the user taps a document row's picture. */
    private fun shownImage(documents: DocumentDetailFragment2, title: String): String {
        // Tapping the picture opens FullScreenImageView, whose imagePath argument is the path it
        // shows; the !! fails the test if that argument is missing.
        documentRow(documents, title).findViewById<View>(R.id.documentPic).performClick()
        return documents.childFragmentManager.shown<FullScreenImageView>().requireArguments().getString("imagePath")!!
    }

    @Test
    fun addsAndEditsABenefit() {
        open()
        val benefits: BenefitListFragment = tab(farm, 5)
        benefits.addNew.performClick()
        val add = benefits.childFragmentManager.shown<BenefitDetailFragment>()
        // choose picks by position. Scheme 1 and benefit 2 are stored as benefit id 2, which the
        // list names Bio-fertilizer.
        choose(add.scheme, 1)
        choose(add.benefitName, 2)
        add.quantity.setText("5")
        // Months are zero-based here: 2025, 1, 3 means 3 February 2025, stored as "03-02-2025" in
        // day-month-year form.
        pickDate(add.receivedDate, 2025, 1, 3)
        add.submit.performClick()
        // single() also proves that exactly one benefit was stored.
        val saved = waitSaved(add) { server.benefits.where("farmerId", 1).single() }
        assertEquals(2, saved.obj("benefit")!!.int("id"))
        assertEquals("5", saved.str("quantity"))
        assertEquals("03-02-2025", saved.str("receivedOn"))
        assertEquals(listOf("Bio-fertilizer|5"), texts(benefits.recyclerView, R.id.benefitName, R.id.qty))

        rows(benefits.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val edit = benefits.childFragmentManager.shown<BenefitDetailFragment>()
        // An opened benefit is read-only until edit is tapped.
        edit.edit.performClick()
        edit.quantity.setText("7")
        edit.submit.performClick()
        waitSaved(edit) {}
        // The edit updates the same record by id and adds no new one.
        assertEquals("7", server.benefits.need(saved.int("id")).str("quantity"))
        assertEquals(1, server.benefits.all().size)
        assertEquals(listOf("Bio-fertilizer|7"), texts(benefits.recyclerView, R.id.benefitName, R.id.qty))
    }

    @Test
    fun benefitFormRefusesIncompleteBenefits() {
        open()
        val benefits: BenefitListFragment = tab(farm, 5)
        benefits.addNew.performClick()
        val form = benefits.childFragmentManager.shown<BenefitDetailFragment>()
        // Each toast names the first field still missing, in the order scheme, benefit, quantity,
        // received date.
        assertEquals("Scheme not selected", toastAfter(form.submit))
        choose(form.scheme, 2)
        assertEquals("Benefit not selected", toastAfter(form.submit))
        choose(form.benefitName, 3)
        assertEquals("Quantity cannot be empty", toastAfter(form.submit))
        form.quantity.setText("1")
        assertEquals("Received date not selected", toastAfter(form.submit))
        // The date picker's maximum is not after now, so a future received date cannot be chosen.
        assertTrue(datePicker(form.receivedDate).datePicker.maxDate <= System.currentTimeMillis())
        assertTrue(server.benefits.all().isEmpty())
    }

    @Test
    fun savesBankDetails() {
        open()
        val bank: BankDetailFragment = tab(farm, 6)
        assertTrue(visible(bank.edit))
        // The holder name comes pre-filled with the farmer's first name.
        assertEquals("Asha", bank.accountHolderName.text.toString())
        bank.edit.performClick()
        bank.bankName.setText("State Bank")
        bank.ifscCode.setText("SBIN0001234")
        bank.accountNo.setText("1234567890")
        bank.upiId.setText("asha@upi")
        bank.submit.performClick()
        // The success toast text is matched exactly, including its lower case.
        waitUntil { ShadowToast.getTextOfLatestToast() == "bank detail saved successfully" }

        val saved = server.banks.where("farmerId", 1).single()
        assertEquals("1234567890", saved.str("accountNo"))
        assertEquals("SBIN0001234", saved.str("ifscCode"))
        // The saved holder name is the pre-filled one, which the test never typed.
        assertEquals("Asha", saved.str("accountHolderName"))
        val reloaded: BankDetailFragment = tab(reopen(), 6)
        assertEquals("1234567890", reloaded.accountNo.text.toString())
        assertEquals("State Bank", reloaded.bankName.text.toString())
    }

    @Test
    fun bankFormChecksAccountNumberAndNames() {
        open()
        val bank: BankDetailFragment = tab(farm, 6)
        bank.edit.performClick()
        bank.bankName.setText("State Bank")
        bank.ifscCode.setText("SBIN0001234")
        bank.accountNo.setText("1234")
        // Four digits are too short. Five pass the length check, so the next refusal is about the
        // bank name.
        assertEquals("Account Number Too Short", toastAfter(bank.submit))
        bank.accountNo.setText("12345")
        // A two-letter bank name is too short.
        bank.bankName.setText("SB")
        assertEquals("Bank name too short", toastAfter(bank.submit))
        bank.bankName.setText("State Bank")
        // An empty holder name is refused, even though the field started pre-filled.
        bank.accountHolderName.setText("")
        assertEquals("Account holder name too short", toastAfter(bank.submit))
        bank.accountHolderName.setText("Asha")
        // "SB" is refused as an IFSC code, while "SBIN0001234" passed the earlier checks.
        bank.ifscCode.setText("SB")
        assertEquals("Invalid IFSC code", toastAfter(bank.submit))
        // None of the refused submits reached the server.
        assertTrue(server.banks.all().isEmpty())
    }

    @Test
    fun addsAndEditsAnInsurance() {
        open()
        val insurances: InsuranceListFragment = tab(farm, 7)
        insurances.edit.performClick()
        val add = insurances.childFragmentManager.shown<InsuranceDetailFragment>()
        add.agencyName.setText("Crop Insurance Co")
        add.policyNo.setText("POL-123")
        // With zero-based months, 2024, 3, 1 is stored as "01-04-2024" and 2034, 3, 1 as
        // "01-04-2034".
        pickDate(add.date, 2024, 3, 1)
        pickDate(add.maturityDate, 2034, 3, 1)
        add.policyHolderName.setText("Asha Rai")
        add.monthlyPremium.setText("450")
        add.submit.performClick()
        val saved = waitSaved(add) { server.insurances.where("farmerId", 1).single() }
        assertEquals("POL-123", saved.str("policyNo"))
        assertEquals("01-04-2024", saved.str("date"))
        assertEquals("01-04-2034", saved.str("maturityDate"))
        // The premium is stored as the number 450 and listed as "Rs 450".
        assertEquals(450, saved.int("monthlyPremium"))
        val columns = intArrayOf(R.id.policyHolderName, R.id.policyNo, R.id.monthlyPremium)
        assertEquals(listOf("Asha Rai|POL-123|Rs 450"), texts(insurances.recyclerView, *columns))

        rows(insurances.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val edit = insurances.childFragmentManager.shown<InsuranceDetailFragment>()
        edit.edit.performClick()
        edit.monthlyPremium.setText("500")
        edit.submit.performClick()
        waitSaved(edit) {}
        assertEquals(500, server.insurances.need(saved.int("id")).int("monthlyPremium"))
        assertEquals(listOf("Asha Rai|POL-123|Rs 500"), texts(insurances.recyclerView, *columns))
        // After reopening, the list holds one policy, so the edit replaced the record instead of
        // adding one.
        assertEquals(1, reopen().let { tab<InsuranceListFragment>(it, 7) }.insuranceDetails.size)
    }

    @Test
    fun insuranceFormRefusesIncompletePolicies() {
        open()
        val insurances: InsuranceListFragment = tab(farm, 7)
        insurances.edit.performClick()
        val form = insurances.childFragmentManager.shown<InsuranceDetailFragment>()
        // Refusals come in the order agency, policy number, date, maturity date, holder name,
        // premium. "LIC" and "P-1" are already long enough.
        assertEquals("Agency Name too short", toastAfter(form.submit))
        form.agencyName.setText("LIC")
        assertEquals("Policy Number too short", toastAfter(form.submit))
        form.policyNo.setText("P-1")
        assertEquals("Date Cannot Be empty", toastAfter(form.submit))
        pickDate(form.date, 2024, 0, 1)
        assertEquals("Maturity Date cannot be empty", toastAfter(form.submit))
        pickDate(form.maturityDate, 2030, 0, 1)
        assertEquals("Policy Holder name too short", toastAfter(form.submit))
        form.policyHolderName.setText("Asha")
        assertEquals("Monthly premium cannot be empty", toastAfter(form.submit))
        assertTrue(server.insurances.all().isEmpty())
    }

    @Test
    fun addsAFamilyMember() {
        open()
        val family: FamilyListFragment = tab(farm, 8)
        // The assertions below give the values that memberForm's filled-in member is saved with.
        val add = memberForm(family)
        add.submit.performClick()
        val saved = waitSaved(add) { server.family.where("farmerId", 1).single() }
        assertEquals("Mina Rai", saved.str("name"))
        // Relation id 3 is listed as Daughter; gender is stored as 2 and the birth date as
        // "01-05-2010".
        assertEquals(3, saved.obj("relation")!!.int("id"))
        assertEquals(2, saved.int("gender"))
        assertEquals("01-05-2010", saved.str("dateOfBirth"))
        assertEquals(listOf("Mina Rai|Daughter"), texts(family.recyclerView, R.id.name, R.id.relation))
        assertEquals(listOf("Mina Rai|Daughter"), texts(tab<FamilyListFragment>(reopen(), 8).recyclerView, R.id.name, R.id.relation))
    }

    @Test
    fun editsAFamilyMember() {
        // The member is stored before the farmer opens, so the list starts with one row. Later
        // checks read it back as id 1.
        server.family.save(json("farmerId" to 1, "name" to "Hari Rai", "gender" to 1, "dateOfBirth" to "01-01-1955", "relation" to json("id" to 4, "name" to "Father")))
        open()
        val family: FamilyListFragment = tab(farm, 8)
        // Family rows open on a tap of the whole row, not on a call control.
        rows(family.recyclerView)[0].performClick()
        val edit = family.childFragmentManager.shown<FamilyMemberFragment>()
        edit.edit.performClick()
        edit.name.setText("Hari Prasad Rai")
        edit.submit.performClick()
        waitSaved(edit) {}

        assertEquals("Hari Prasad Rai", server.family.need(1).str("name"))
        // The relation, which the edit did not touch, keeps id 4.
        assertEquals(4, server.family.need(1).obj("relation")!!.int("id"))
        assertEquals(listOf("Hari Prasad Rai|Father"), texts(family.recyclerView, R.id.name, R.id.relation))
    }

    @Test
    fun familyFormRefusesIncompleteMembers() {
        open()
        val family: FamilyListFragment = tab(farm, 8)
        family.fab.performClick()
        val form = family.childFragmentManager.shown<FamilyMemberFragment>()
        // Refusals come in the order name, relation, gender, date of birth.
        assertEquals("Name cannot be empty", toastAfter(form.submit))
        form.name.setText("Mina")
        assertEquals("Relation not selected", toastAfter(form.submit))
        choose(form.relation, 2)
        assertEquals("Gender not selected", toastAfter(form.submit))
        choose(form.gender, 1)
        assertEquals("Date of birth not selected", toastAfter(form.submit))
        assertTrue(datePicker(form.dateOfBirth).datePicker.maxDate <= System.currentTimeMillis())
        assertTrue(server.family.all().isEmpty())
    }

    @Test
    fun refusedUploadAndSavesAreNotReportedAsDone() {
        open()
        val documents: DocumentDetailFragment2 = tab(farm, 2)
        // Only the next document upload fails, and its failure toast is the last toast this test
        // expects.
        server.failNext("/documents/", 500)
        documentRow(documents, "Land Record").findViewById<View>(R.id.change).performClick()
        pickFromGallery(farm, documents.childFragmentManager)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to upload images" }
        // The count is taken after the upload failure; the refused bank and family saves below
        // must add no toast.
        val toasts = ShadowToast.shownToastCount()

        val bank: BankDetailFragment = tab(farm, 6)
        bank.edit.performClick()
        bank.bankName.setText("State Bank")
        bank.ifscCode.setText("SBIN0001234")
        bank.accountNo.setText("1234567890")
        server.failNext("api/banks", 500)
        bank.submit.performClick()
        waitForReplies()

        val family: FamilyListFragment = tab(farm, 8)
        val add = memberForm(family)
        server.failNext("api/family-members", 500)
        add.submit.performClick()
        waitForReplies()
        assertEquals(toasts, ShadowToast.shownToastCount())
        // The family dialog stays open after its refused save.
        assertTrue(add.isAdded)
        // Neither the failed upload nor the refused saves stored anything.
        assertTrue(server.documents.all().isEmpty() && server.banks.all().isEmpty() && server.family.all().isEmpty())
    }

    @Test
    fun savesAnsweredAfterTheFarmerWasClosedAreKept() {
        open()
        // A second hub is built from the same intent so that the test can drive its lifecycle.
        val hub = Robolectric.buildActivity(FarmDetailActivity::class.java, farm.intent).setup()
        val family: FamilyListFragment = tab(hub.get(), 8)
        val add = memberForm(family)
        val bank: BankDetailFragment = tab(hub.get(), 6)
        bank.edit.performClick()
        bank.bankName.setText("State Bank")
        bank.ifscCode.setText("SBIN0001234")
        bank.accountNo.setText("1234567890")
        // Both saves are sent, and the user leaves the farmer before either is answered.
        add.submit.performClick()
        bank.submit.performClick()
        // The hub is destroyed before waitForReplies delivers either answer.
        hub.pause().stop().destroy()
        waitForReplies()
        // Each store holds one record, so both requests completed and the replies that arrived
        // after destroy did no harm.
        assertEquals(1, server.family.all().size)
        assertEquals(1, server.banks.all().size)
    }

    @Test
    fun documentImageChooserOutlivesARotation() {
        open()
        val hub = Robolectric.buildActivity(FarmDetailActivity::class.java, farm.intent).setup()
        documentRow(tab(hub.get(), 2), "Land Record").findViewById<View>(R.id.change).performClick()
        idle()
        // recreate destroys and rebuilds the activity, as a configuration change would.
        hub.recreate()
        // The chooser is restored in the new activity, and its height is still 800.
        assertEquals(800, fragment<GeneralImageFetcherFragment>(hub.get()).height)
    }

    @Test
    fun addsAndEditsLivestock() {
        open()
        val livestock: LivestockListFragment = tab(farm, 9)
        livestock.add.performClick()
        val add = livestock.childFragmentManager.shown<LivestockDetailFragment>()
        // Position 2 in the livestock choices is stored as id 2 and listed as Goat.
        choose(add.name, 2)
        add.breed.setText("Boer")
        add.count.setText("4")
        add.submit.performClick()
        val saved = waitSaved(add) { server.livestock.where("farmerId", 1).single() }
        assertEquals(2, saved.obj("livestock")!!.int("id"))
        assertEquals("Boer", saved.str("breed"))
        // The count field is saved under "number", as the integer 4.
        assertEquals(4, saved.int("number"))
        val columns = intArrayOf(R.id.livestockName, R.id.breed, R.id.count)
        assertEquals(listOf("Goat|Boer|4"), texts(livestock.recyclerView, *columns))

        rows(livestock.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val edit = livestock.childFragmentManager.shown<LivestockDetailFragment>()
        edit.edit.performClick()
        edit.count.setText("6")
        edit.submit.performClick()
        waitSaved(edit) {}
        // The edit updates the same record by id, and the reopened list shows the new count.
        assertEquals(6, server.livestock.need(saved.int("id")).int("number"))
        assertEquals(listOf("Goat|Boer|6"), texts(livestock.recyclerView, *columns))
        assertEquals(listOf("Goat|Boer|6"), texts(tab<LivestockListFragment>(reopen(), 9).recyclerView, *columns))
    }

    @Test
    fun livestockFormRefusesIncompleteEntries() {
        open()
        val livestock: LivestockListFragment = tab(farm, 9)
        livestock.add.performClick()
        val form = livestock.childFragmentManager.shown<LivestockDetailFragment>()
        // Refusals come in the order name, breed, count; the first message begins with a
        // lower-case n.
        assertEquals("name cannot be empty", toastAfter(form.submit))
        choose(form.name, 1)
        assertEquals("Breed cannot be empty", toastAfter(form.submit))
        form.breed.setText("Local")
        assertEquals("Count cannot be empty", toastAfter(form.submit))
        assertTrue(server.livestock.all().isEmpty())
    }

    @Test
    fun refusedSavesAreNotReportedAsSaved() {
        // One insurance record and one livestock record are stored first so their rows can be
        // edited; each is id 1 in its store.
        server.insurances.save(json("farmerId" to 1, "agencyName" to "LIC", "policyNo" to "P-1", "date" to "01-01-2024", "monthlyPremium" to 450, "maturityDate" to "01-01-2030", "policyHolderName" to "Asha"))
        server.livestock.save(json("farmerId" to 1, "livestock" to json("id" to 2, "name" to "Goat"), "breed" to "Boer", "number" to 4))
        open()
        val benefits: BenefitListFragment = tab(farm, 5)
        benefits.addNew.performClick()
        val benefit = benefits.childFragmentManager.shown<BenefitDetailFragment>()
        // Touching the benefit choice before any scheme is picked already shows the scheme toast.
        assertEquals("Scheme not selected", toastAfter(benefit.benefitName))
        choose(benefit.scheme, 1)
        choose(benefit.benefitName, 2)
        benefit.quantity.setText("5")
        pickDate(benefit.receivedDate, 2025, 1, 3)
        refused("api/benefits", benefit, benefit.submit)
        // Closed before the reply comes, the dialog is left alone; the benefit is saved.
        benefit.submit.performClick()
        benefit.close.performClick()
        // executePendingTransactions makes the close take effect before the reply is delivered.
        benefits.childFragmentManager.executePendingTransactions()
        waitForReplies()
        // The reply that arrives after the close still saves the benefit, and saves it only once.
        assertEquals(1, server.benefits.all().size)

        val insurances: InsuranceListFragment = tab(farm, 7)
        rows(insurances.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val insurance = insurances.childFragmentManager.shown<InsuranceDetailFragment>()
        insurance.edit.performClick()
        // Empty and oversized premiums are refused before anything is sent. 99999999999 is larger
        // than Int.MAX_VALUE, 2147483647.
        insurance.monthlyPremium.setText("")
        assertEquals("Monthly premium cannot be empty", toastAfter(insurance.submit))
        insurance.monthlyPremium.setText("99999999999")
        assertEquals("Monthly premium too large", toastAfter(insurance.submit))
        insurance.monthlyPremium.setText("500")
        refused("api/insurances", insurance, insurance.submit)
        // The refused edit leaves the stored premium at 450.
        assertEquals(450, server.insurances.need(1).int("monthlyPremium"))

        val livestock: LivestockListFragment = tab(farm, 9)
        rows(livestock.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val animal = livestock.childFragmentManager.shown<LivestockDetailFragment>()
        // In view mode the count field has no key listener, so it cannot be typed into until edit
        // is tapped.
        assertNull(animal.count.keyListener)
        animal.edit.performClick()
        animal.count.setText("6")
        refused("api/livestocks", animal, animal.submit)
        // The refused edit leaves the stored count at 4.
        assertEquals(4, server.livestock.need(1).int("number"))
    }

    /** Has the server refuse the next request to [path] and clicks [submit]: no toast, and [dialog] stays open. */
    private fun refused(path: String, dialog: Fragment, submit: View) {
        // failNext is given no status here; the toast count is taken just before submit and
        // compared after the replies.
        server.failNext(path)
        val toasts = ShadowToast.shownToastCount()
        submit.performClick()
        waitForReplies()
        assertEquals(toasts, ShadowToast.shownToastCount())
        assertTrue(dialog.isAdded)
    }

    @Test
    fun onlyStaffWhoKeepRecordsMayAddOrEditThem() {
        // A benefit is stored first so that the approving authority has a benefit row to open.
        server.benefits.save(json("farmerId" to 1, "benefit" to json("id" to 1, "name" to "Seeds"), "quantity" to "2", "receivedOn" to "01-01-2025"))
        // Farmers and the organic admin see no add controls on any tab (nor the document change link).
        for (phone in listOf(FARMER, ORGANIC_ADMIN)) {
            open(phone)
            val add = listOf(
                tab<LandDetailsFragment>(farm, 1).addNew, tab<CropListFragment>(farm, 4).addNew, tab<BenefitListFragment>(farm, 5).addNew,
                tab<BankDetailFragment>(farm, 6).edit, tab<InsuranceListFragment>(farm, 7).edit, tab<FamilyListFragment>(farm, 8).fab,
                tab<LivestockListFragment>(farm, 9).add,
            )
            // The phone is the assertion message, naming the user whose controls failed; all seven
            // add and edit controls must be hidden.
            assertEquals(phone, listOf(false, false, false, false, false, false, false), add.map(::visible))
            val change = documentRow(tab(farm, 2), "Aadhaar Card").findViewById<View>(R.id.change)
            // The document change link shows for the farmer but not for the organic admin.
            assertEquals(phone, phone == FARMER, visible(change))
        }
        // The approving authority may open records but gets no edit button or location picker.
        open(APPROVING_AUTHORITY)
        // Tapping the first land row opens LandDetailActivity, taken with next(farm).
        rows(tab<LandDetailsFragment>(farm, 1).recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val land: LandDetailActivity = next(farm)
        val crops: CropListFragment = tab(farm, 4)
        rows(crops.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val benefits: BenefitListFragment = tab(farm, 5)
        rows(benefits.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        val edits = listOf(
            land.findViewById(R.id.edit), land.findViewById(R.id.pickLocation), crops.childFragmentManager.shown<CropDetailFragment>().edit,
            benefits.childFragmentManager.shown<BenefitDetailFragment>().edit, tab<BankDetailFragment>(farm, 6).edit,
        )
        // For the approving authority, the land edit, the location picker, the crop and benefit
        // edit controls and the bank edit are all hidden.
        assertEquals(listOf(false, false, false, false, false), edits.map(::visible))
    }

    companion object {
        /**
         * Phone numbers of users on the stub server; open signs in with them.
         */
        const val DATA_ENTRY = "9000000005"
        const val APPROVING_AUTHORITY = "9000000007"
        const val ORGANIC_ADMIN = "9000000008"
        const val FARMER = "9000000100"
    }
}
