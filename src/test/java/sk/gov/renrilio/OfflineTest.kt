/*
 * Exercises the offline farmer store: farmers are kept as a JSON array of OfflineFarmer under the
 * "offlineFarmers" preference, and edits made on the farm detail tabs land on the farmer held in
 * OfflineFarmer.offlineFarmer. The first test goes through the place selector, the add form and
 * the family and bank tabs, then reopens the list. It compares server record counts taken before
 * and after to show that nothing was sent. The second test seeds the preference directly and edits
 * each kind of record, and the third checks when the splash screen lets the app start offline at
 * all.
 */
package sk.gov.renrilio

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.AddFarmerOfflineActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.SplashScreenActivity
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.fragments.BankDetailFragment
import sk.gov.renrilio.fragments.BenefitDetailFragment
import sk.gov.renrilio.fragments.BenefitListFragment
import sk.gov.renrilio.fragments.CropListFragment
import sk.gov.renrilio.fragments.FamilyListFragment
import sk.gov.renrilio.fragments.FamilyMemberFragment
import sk.gov.renrilio.fragments.InsuranceDetailFragment
import sk.gov.renrilio.fragments.InsuranceListFragment
import sk.gov.renrilio.fragments.LivestockDetailFragment
import sk.gov.renrilio.fragments.LivestockListFragment
import sk.gov.renrilio.fragments.PLIListFragment
import sk.gov.renrilio.fragments.PliDetail2Fragment
import sk.gov.renrilio.fragments.PliDetailFragment
import sk.gov.renrilio.fragments.PlaceSelector2Fragment

/** Work offline on farmers kept on the device, and when the app may work offline. */
class OfflineTest : AppTestBase() {

    @Test
    fun farmerAddedOfflineWithFamilyAndBankIsKeptAfterReopening() {
        signIn("9000000004")
        // Records the counts of farmers, family members and bank details on the server; these are
        // compared with the same counts at the end.
        val records = listOf(server.farmers, server.family, server.banks).map { it.all().size }
        val offline = openOffline()
        offline.findViewById<View>(R.id.add).performClick()
        idle()
        // The place is picked top-down, the GPU first and then a ward within it; the ward label
        // later shows as the farmer's village in the list.
        val selector = fragment<PlaceSelector2Fragment>(offline).requireView()
        selector.findViewById<View>(R.id.gpu).performClick()
        pickInPopup("North A-1")
        selector.findViewById<View>(R.id.ward).performClick()
        pickInPopup("North A-1 Ward 2")
        selector.findViewById<View>(R.id.submit).performClick()
        val form: AddFarmerOfflineActivity = next(offline)
        form.findViewById<EditText>(R.id.name).setText("Ravi Kumar")
        form.findViewById<EditText>(R.id.phoneNumber).setText("9123456789")
        form.findViewById<EditText>(R.id.aadharNumber).setText("123456789012")
        form.findViewById<View>(R.id.gender).performClick()
        pickInPopup("Male")
        // The picker month is zero-based, so 2 is March.
        pickDate(form.findViewById(R.id.dateOfBirth), 1990, 2, 5)
        form.submit.performClick()
        // Submitting the form opens the farm detail screen for the new offline farmer, and the
        // tabs below are taken from it by position.
        val detail: FarmDetailActivity = next(form)

        val family = tab<FamilyListFragment>(detail, 8)
        family.fab.performClick()
        idle()
        val member = fragment<FamilyMemberFragment>(detail)
        member.name.setText("Mina Kumar")
        member.relation.performClick()
        pickInPopup("Spouse")
        member.gender.performClick()
        pickInPopup("Female")
        pickDate(member.dateOfBirth, 1992, 6, 1)
        member.submit.performClick()
        idle()
        // The new member appears in the family list without any server call.
        assertEquals(listOf("Mina Kumar"), rowTexts(family.recyclerView))

        val bank = tab<BankDetailFragment>(detail, 6)
        bank.edit.performClick()
        bank.bankName.setText("State Bank")
        bank.ifscCode.setText("SBIN0000123")
        bank.accountNo.setText("1234567890")
        bank.accountHolderName.setText("Ravi Kumar")
        bank.submit.performClick()
        // The bank details are saved to the offline farmer, and the toast is the only visible sign
        // of it.
        assertEquals("Saved successfully", ShadowToast.getTextOfLatestToast())
        detail.onBackPressed()

        // Reopened offline, the farmer is listed and opens with its records.
        val reopened = openOffline()
        // The list shows the farmer's phone number, with the ward picked earlier as its village.
        assertEquals(listOf("9123456789"), rowTexts(reopened.list, R.id.phoneNumber))
        assertEquals(listOf("North A-1 Ward 2"), rowTexts(reopened.list, R.id.village))
        // The stored JSON is parsed back, and single() also proves the farmer was not stored
        // twice.
        val kept = Gson().fromJson(SharedPref.getString(app, "offlineFarmers"), Array<OfflineFarmer>::class.java).single()
        assertEquals("Ravi Kumar", kept.firstName)
        assertEquals(listOf("Mina Kumar" to "Spouse"), kept.getFamilyMembers()!!.map { it.name to it.relation?.name })
        assertEquals("1234567890", kept.bankDetail!!.accountNo)

        // Tapping a row's call view opens that farmer's detail screen.
        reopened.list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.call).performClick()
        val again: FarmDetailActivity = next(reopened)
        assertEquals(listOf("Mina Kumar"), rowTexts(tab<FamilyListFragment>(again, 8).recyclerView))
        assertEquals("State Bank", tab<BankDetailFragment>(again, 6).bankName.text.toString())
        again.onBackPressed()
        // Opening and leaving the farmer again still leaves exactly one stored farmer.
        assertEquals(1, Gson().fromJson(SharedPref.getString(app, "offlineFarmers"), Array<OfflineFarmer>::class.java).size)

        // Nothing reached the server.
        assertEquals(records, listOf(server.farmers, server.family, server.banks).map { it.all().size })
    }

    @Test
    fun recordsEditedOfflineStayOnTheFarmer() {
        signIn("9000000005")
        // No benefit or livestock list yet; a PIS on the first crop without a receipt.
        val pis = """{"id":7,"cropDetailId":1,"quantity":"50","amount":"1000.0","status":1}"""
        // benefitReceived, livestockDetails and familyMembers are null, so the first add of each
        // kind must start its list.
        SharedPref.putString(app, "offlineFarmers", """[{"firstName":"Ravi","phoneNumber":"9123456789","benefitReceived":null,"livestockDetails":null,"familyMembers":null,
            "insurance":[{"id":3,"farmerId":7,"agencyName":"LIC","policyNo":"P-1","monthlyPremium":450,"policyHolderName":"Ravi"}],
            "cropDetails":[{"id":1,"crop":{"id":1,"name":"Ginger"},"yieldInKg":300,"productionIncentiveScheme":$pis},{"id":2,"crop":{"id":2,"name":"Cardamom"},"yieldInKg":300}],
            "productionLinkedIncentives":[$pis]}]""")
        val offline = openOffline()
        rows(offline.list)[0].findViewById<View>(R.id.call).performClick()
        val farm: FarmDetailActivity = next(offline)
        // This is the farmer being edited; the assertions below read this object, not the
        // preference.
        val farmer = OfflineFarmer.offlineFarmer

        val livestock: LivestockListFragment = tab(farm, 9)
        // Two animals are added, then the second is reopened and its count changed to 9; the check
        // shows the add order is kept and only the edited entry changed.
        for (breed in listOf("Boer", "Jamunapari")) {
            livestock.add.performClick()
            val add = livestock.childFragmentManager.shown<LivestockDetailFragment>()
            choose(add.name, 2)
            add.breed.setText(breed)
            add.count.setText("2")
            add.submit.performClick()
        }
        rows(livestock.recyclerView)[1].findViewById<View>(R.id.call).performClick()
        livestock.childFragmentManager.shown<LivestockDetailFragment>().apply { edit.performClick(); count.setText("9"); submit.performClick() }
        assertEquals(listOf("Boer 2", "Jamunapari 9"), farmer.livestockDetails.map { "${it.breed} ${it.number}" })

        val benefits: BenefitListFragment = tab(farm, 5)
        // Benefits follow the same pattern: quantities 1 and 2 are added and the second is edited
        // to 5, giving "1" and "5".
        for (quantity in listOf("1", "2")) {
            benefits.addNew.performClick()
            val add = benefits.childFragmentManager.shown<BenefitDetailFragment>()
            choose(add.scheme, 1)
            choose(add.benefitName, 2)
            add.quantity.setText(quantity)
            pickDate(add.receivedDate, 2025, 1, 3)
            add.submit.performClick()
        }
        rows(benefits.recyclerView)[1].findViewById<View>(R.id.call).performClick()
        benefits.childFragmentManager.shown<BenefitDetailFragment>().apply { edit.performClick(); quantity.setText("5"); submit.performClick() }
        assertEquals(listOf("1", "5"), farmer.benefitReceived.map { it.quantity })

        val family: FamilyListFragment = tab(farm, 8)
        // Two members are added and the second is renamed, while the first keeps its name.
        for (name in listOf("Mina Rai", "Hari Rai")) {
            memberForm(family, name).submit.performClick()
        }
        rows(family.recyclerView)[1].performClick()
        family.childFragmentManager.shown<FamilyMemberFragment>().apply { edit.performClick(); name.setText("Hari Prasad Rai"); submit.performClick() }
        assertEquals(listOf("Mina Rai", "Hari Prasad Rai"), farmer.getFamilyMembers()!!.map { it.name })

        // The list passes no farmer id offline; the policy keeps its own.
        val insurances: InsuranceListFragment = tab(farm, 7)
        rows(insurances.recyclerView)[0].findViewById<View>(R.id.call).performClick()
        insurances.childFragmentManager.shown<InsuranceDetailFragment>().apply { edit.performClick(); monthlyPremium.setText("500"); submit.performClick() }
        // The policy's farmerId of 7 comes from the seeded JSON and survives the edit, while the
        // premium becomes 500.
        assertEquals(7 to 500, farmer.insuranceDetail.single().let { it.farmerId to it.monthlyPremium })

        // PIS claims without a receipt open; a new one is kept on its crop.
        rows(tab<PLIListFragment>(farm, 3).recyclerView)[0].findViewById<View>(R.id.call).performClick()
        // The seeded claim has no receipt, so it shows "Applied" whether opened from the PLI tab
        // or from its crop.
        farm.supportFragmentManager.shown<PliDetailFragment>().apply { assertEquals("Applied", receivedStatus.text.toString()); dismiss() }
        val crops: CropListFragment = tab(farm, 4)
        rows(crops.recyclerView)[0].findViewById<View>(R.id.pis).performClick()
        crops.childFragmentManager.shown<PliDetail2Fragment>().apply { assertEquals("Applied", receivedStatus.text.toString()); dismiss() }
        // The second crop has no claim yet; the one submitted here is stored on crop 2's pli with
        // quantity "100".
        rows(crops.recyclerView)[1].findViewById<View>(R.id.pis).performClick()
        val claim = crops.childFragmentManager.shown<PliDetail2Fragment>()
        choose(claim.marketingCompany, 1)
        claim.quantity.setText("100")
        pickDate(claim.date, 2025, 0, 15)
        claim.submit.performClick()
        assertEquals("100", farmer.cropDetails.single { it.id == 2 }.pli?.quantity)
    }

    @Test
    fun offlineNeedsCachedConfigurationAndAStaffRole() {
        // With no network and no earlier launch, the splash screen shows the dialog and starts
        // nothing, and the dialog's neutral button finishes it.
        network(false)
        val first = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("A working internet connection is required for first time launch!!!", shadowOf(dialog).message)
        assertNull(shadowOf(first).nextStartedActivity)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertTrue(first.isFinishing)

        // An executive signed in online before; offline the app reaches the login screen but no further.
        network(true)
        // After a sign-in made online first, the offline splash reaches the login screen instead
        // of the first-launch dialog.
        signIn("9000000006")
        network(false)
        val login: LoginActivity = next(Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get())
        // Offline mode is switched on by the time the splash hands over to login.
        assertTrue(Constants.OFFLINE_MODE)
        idle()
        // Offline, this user gets no further than the login screen: nothing else is started and
        // login stays open.
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

}
