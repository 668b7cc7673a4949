/*
 * Drives the add-farmer flow end to end. A test signs in, and pickWard opens
 * PlaceSelector2Fragment from the drawer or from OfflineActivity and submits a place. next
 * launches the form that the host started, fill completes it and pick answers each popup. Online
 * forms are checked against the farmers the server stores, and the offline form against the JSON
 * kept in SharedPref under offlineFarmers. idle runs the main looper after each step, so posted
 * work lands before the next assertion.
 */
package sk.gov.renrilio

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.evsavex.mla.util.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.AddFarmerActivity
import sk.gov.renrilio.activities.AddFarmerOfflineActivity
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.OfflineActivity
import sk.gov.renrilio.fragments.PlaceSelector2Fragment
import stubserver.Place
import stubserver.idOf
import stubserver.str

/** Staff add a farmer, online in the ward they pick, or offline on the device. */
class AddFarmerTest : AppTestBase() {

    @Test
    fun fieldOfficerAddsFarmerOnlineInChosenWard() {
        val drawer = signIn("9000000004")
        val form: AddFarmerActivity = next(pickWard(drawer, drawer.supportFragmentManager, "North A-1 Ward 2"))
        // The district button shows North although pickWard picks only a GPU and a ward, so the
        // district reached the form without being chosen by hand.
        assertEquals("North", form.btnDistrict.text.toString())
        assertEquals("North A-1 Ward 2", form.btnWard.text.toString())

        fill(form, "9123456789")
        form.submit.performClick()
        // waitForReplies returns once OkHttp has no call running, so the farmer is stored before
        // it is looked up; single fails if no farmer or two farmers carry the phone.
        waitForReplies()
        val farmer = server.farmers.all().single { it.str("phoneNumber") == "9123456789" }
        assertEquals("Ravi Kumar", farmer.str("firstName"))
        // The farmer is stored under the ward picked in the selector, id 1112 for North A-1 Ward
        // 2.
        assertEquals(1112, farmer.idOf("ward"))
        // Pressing the positive button of the dialog shown after the save is what finishes the
        // form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(form.isFinishing)
    }

    @Test
    fun wardIsRequiredPlaceIsFixedAndTakenPhoneIsRefused() {
        val drawer = signIn("9000000004")
        // A null ward submits the selector with only the GPU chosen: it is refused with a toast
        // and the drawer starts no activity.
        pickWard(drawer, drawer.supportFragmentManager, null)
        assertEquals("Ward not selected", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(drawer).nextStartedActivity)

        val form: AddFarmerActivity = next(pickWard(drawer, drawer.supportFragmentManager, "North A-1 Ward 1"))
        // Keeps the popup shown last; if the district button opened a menu, the latest popup would
        // be a new one, so the same instance shows the district cannot be changed on the form.
        val lastPopup = ShadowPopupMenu.getLatestPopupMenu()
        form.btnDistrict.performClick()
        assertSame(lastPopup, ShadowPopupMenu.getLatestPopupMenu())

        // Counted before the submit so that the refusal can be shown to add nothing.
        val farmers = server.farmers.all().size
        fill(form, "9000000100")
        form.submit.performClick()
        // The toast is the sign that the reply was handled; the count taken afterwards shows
        // nothing was added, and the form is still open.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to complete registration" }
        assertEquals(farmers, server.farmers.all().size)
        assertFalse(form.isFinishing)
    }

    @Test
    fun offlineFarmerIsKeptOnTheDevice() {
        signIn("9000000004")
        // Removes the active network after signing in, as network(false) does, so the new
        // LoginActivity leads to OfflineActivity.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline: OfflineActivity = next(Robolectric.buildActivity(LoginActivity::class.java).setup().get())
        // The add button opens PlaceSelector2Fragment in OfflineActivity's own fragment manager,
        // which pickWard searches because this host is no DrawerActivity.
        offline.findViewById<View>(R.id.add).performClick()
        idle()
        val form: AddFarmerOfflineActivity = next(pickWard(offline, offline.supportFragmentManager, "North A-1 Ward 2"))
        fill(form, "9123456789")
        form.submit.performClick()
        // The offline form starts FarmDetailActivity with no request in between, so next needs no
        // waitForReplies.
        val detail: FarmDetailActivity = next(form)
        assertTrue(form.isFinishing)
        detail.onBackPressed()
        // The saved list is checked as raw JSON text for the name and the ward id 1112, and the
        // server must hold no farmer with this phone.
        val kept = SharedPref.getString(app, "offlineFarmers")!!
        assertTrue(kept.contains("\"firstName\":\"Ravi Kumar\"") && kept.contains("\"id\":1112"))
        assertTrue(server.farmers.all().none { it.str("phoneNumber") == "9123456789" })
    }

    @Test
    fun aRefusedSubmitKeepsTheDialogAndAnotherDistrictDropsTheWard() {
        // The network is off for the whole test, and the test picks district, block and GPU itself
        // before the ward.
        signIn("9000000001")
        val offline = openOffline()
        offline.findViewById<View>(R.id.add).performClick()
        idle()
        val dialog = offline.supportFragmentManager.fragments.filterIsInstance<PlaceSelector2Fragment>().single()
        val view = dialog.requireView()
        for ((id, title) in listOf(R.id.district to "North", R.id.block to "North A", R.id.gpu to "North A-1")) {
            view.findViewById<View>(id).performClick()
            pick(title)
        }
        // Submitting with no ward shows the toast and leaves the dialog added, so the same view
        // serves the rest of the test.
        view.findViewById<View>(R.id.submit).performClick()
        idle()
        assertEquals("Ward not selected", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isAdded)
        view.findViewById<View>(R.id.ward).performClick()
        pick("North A-1 Ward 1")
        // Changing the district clears the ward picked just before, so this submit starts nothing.
        view.findViewById<View>(R.id.district).performClick()
        pick("South")
        view.findViewById<View>(R.id.submit).performClick()
        idle()
        assertNull(shadowOf(offline).nextStartedActivity)

        // Block, GPU and ward under South are picked again; the intent started afterwards is read
        // without launching it.
        for ((id, title) in listOf(R.id.block to "South B", R.id.gpu to "South B-2", R.id.ward to "South B-2 Ward 1")) {
            view.findViewById<View>(id).performClick()
            pick(title)
        }
        view.findViewById<View>(R.id.submit).performClick()
        val form = shadowOf(offline).nextStartedActivity
        // The form receives district and ward as JSON strings of id and name: South is id 2 and
        // its ward is 2221.
        assertEquals(listOf("{\"id\":2,\"name\":\"South\"}", "{\"id\":2221,\"name\":\"South B-2 Ward 1\"}"), listOf("district", "ward").map { form.getStringExtra(it) })
    }

    @Test
    fun staffPostedToSeveralGpusOrWardsAreOfferedThemAll() {
        // The assignments keyed 4 and 5 each hold two places: two GPUs with no ward for the first,
        // and two wards in different GPUs for the second.
        server.assignments[4] = server.places.assignment(listOf(Place(1, 11, 111, null), Place(1, 12, 121, null)), false)
        server.assignments[5] = server.places.assignment(listOf(Place(1, 11, 111, 1111), Place(1, 12, 121, 1211)), false)
        var drawer = signIn("9000000004")
        openMenu(drawer, "Add Farmer")
        var view = drawer.supportFragmentManager.fragments.filterIsInstance<PlaceSelector2Fragment>().last().requireView()
        view.findViewById<View>(R.id.gpu).performClick()
        // With two GPUs assigned, the GPU popup lists both, in this order.
        assertEquals(listOf("North A-1", "North B-1"), popupTitles())
        pick("North B-1")
        view.findViewById<View>(R.id.ward).performClick()
        pick("North B-1 Ward 1")
        view.findViewById<View>(R.id.submit).performClick()
        assertEquals("North B-1 Ward 1", next<AddFarmerActivity>(drawer).btnWard.text.toString())

        // logOut drops the LoginActivity intent it started, so the next signIn follows only its
        // own splash.
        logOut(drawer)
        drawer = signIn("9000000005")
        openMenu(drawer, "Add Farmer")
        view = drawer.supportFragmentManager.fragments.filterIsInstance<PlaceSelector2Fragment>().last().requireView()
        // With wards assigned, the ward popup lists both wards across GPUs without a GPU being
        // chosen first.
        view.findViewById<View>(R.id.ward).performClick()
        assertEquals(listOf("North A-1 Ward 1", "North B-1 Ward 1"), popupTitles())
        pick("North A-1 Ward 1")
        view.findViewById<View>(R.id.submit).performClick()
        assertEquals("North A-1 Ward 1", next<AddFarmerActivity>(drawer).btnWard.text.toString())
    }

    /** Drawer "Add Farmer" (or OfflineActivity's add) then the GPU and [ward] in PlaceSelector2Fragment, and submit. */
    private fun pickWard(host: Activity, fm: FragmentManager, ward: String?): Activity {
        // Only the drawer needs its menu tapped; OfflineActivity has already opened the selector
        // through its add button.
        if (host is DrawerActivity) {
            // The drawer's <fragment> tag gives HomeFragment's RecyclerView its own id.
            val menu = host.supportFragmentManager.findFragmentById(R.id.homeFragment)!!.requireView() as RecyclerView
            // measure(0, 0) passes unspecified specs; the layout that follows gives the list 1000
            // by 4000 pixels, so every menu row has a bound view holder to click.
            menu.measure(0, 0)
            menu.layout(0, 0, 1000, 4000)
            (0 until menu.adapter!!.itemCount).map { menu.findViewHolderForAdapterPosition(it)!!.itemView }
                .first { it.findViewById<TextView>(R.id.title).text == "Add Farmer" }.performClick()
            idle()
        }
        // The newest selector is taken because a refused submit leaves the earlier one added in
        // the same manager, as happens on the second call in
        // wardIsRequiredPlaceIsFixedAndTakenPhoneIsRefused.
        val selector = fm.fragments.filterIsInstance<PlaceSelector2Fragment>().last().requireView()
        selector.findViewById<View>(R.id.gpu).performClick()
        // Only GPU and ward are picked here; district and block keep what the selector shows when
        // it opens.
        pick("North A-1")
        if (ward != null) {
            selector.findViewById<View>(R.id.ward).performClick()
            pick(ward)
        }
        selector.findViewById<View>(R.id.submit).performClick()
        idle()
        // Returns the host, since the form is started from it and next reads its started intents.
        return host
    }

    /**
     * Fills every field with fixed values and only the phone varies, so each caller chooses a
     * number the server accepts or refuses.
     */
    private fun fill(form: Activity, phone: String) {
        form.findViewById<EditText>(R.id.name).setText("Ravi Kumar")
        form.findViewById<EditText>(R.id.guardianName).setText("Hari Kumar")
        form.findViewById<EditText>(R.id.aadharNumber).setText("123456789012")
        form.findViewById<EditText>(R.id.phoneNumber).setText(phone)
        form.findViewById<View>(R.id.gender).performClick()
        pick("Male")
        form.findViewById<View>(R.id.dateOfBirth).performClick()
        // The date picker is the latest dialog; updateDate takes the month from 0, so 1990, 2, 5
        // is 5 March 1990.
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        picker.updateDate(1990, 2, 5)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /**
     * Unlike pickInPopup in AppTestBase, this uses first, so a title that appears twice selects
     * its first item; the listener is called directly and idle then runs its posted work.
     */
    private fun pick(title: String) {
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }
}
