/*
 * Drives the employee profile screen on Robolectric against the stub server held in server,
 * signing in by phone number and checking both the screen and the stored records. Each test
 * reaches ViewEmployeeProfileActivity either through the drawer's employee list or by launching it
 * with an id extra, then works the photo picker or the role dialog. The private helpers carry the
 * shared steps: roleDialog opens the role dialog and picks a role, openFromEmployeeList walks from
 * drawer to list to row, boundRows makes a RecyclerView bind its rows, and pick answers the most
 * recent PopupMenu. Because pick always acts on the latest menu, each popup must be answered
 * before the next one is opened.
 */
package sk.gov.renrilio

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.fragments.EmployeeList2Fragment
import sk.gov.renrilio.fragments.EmployeeRole4Fragment
import sk.gov.renrilio.fragments.GeneralImageFetcherFragment
import sk.gov.renrilio.fragments.SingleEmployeeFragment
import stubserver.arr
import stubserver.int
import stubserver.str
import java.io.File

/** View an employee's profile, change the photo, assign a role and place. */
class EmployeeProfileTest : AppTestBase() {

    @Test
    fun managerViewsEmployeeChangesPhotoAndAssignsRole() {
        // The profile comes from the list row's call control. User 10 on the server is the
        // employee shown here, as the head-office test confirms by launching uid 10 and seeing the
        // same name.
        val profile = openFromEmployeeList(signIn("9000000002"), "Emma Employee")
        waitUntil { profile.text(R.id.name) == "Emma Employee" }
        assertEquals("Employee", profile.text(R.id.role))
        assertTrue(profile.text(R.id.details).contains("Phone: 9000000010"))
        assertTrue(profile.text(R.id.details).contains("Place of posting: Block"))

        // Change the photo: the picker opens and the picked image is uploaded for the user.
        profile.findViewById<View>(R.id.profilePicParent).performClick()
        // idle lets the click's fragment transaction run before the container is looked up.
        idle()
        val pic = profile.supportFragmentManager.findFragmentById(R.id.profilePicContainer)!!
        // The picker is a child of the profile-picture fragment, not of the activity, so the
        // search goes through that fragment's childFragmentManager.
        assertTrue(pic.childFragmentManager.fragments.any { it is GeneralImageFetcherFragment })
        val photo = File(app.cacheDir, "face.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // failNext makes only the next profile-picture request fail, so the first pick reports the
        // failure and the identical second pick succeeds.
        server.failNext("profile-picture")
        GeneralImageFetcherFragment.onOptionSelected.onGallery(Uri.fromFile(photo))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to upload images" }
        GeneralImageFetcherFragment.onOptionSelected.onGallery(Uri.fromFile(photo))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Image uploaded successfully" }
        // Only the presence of a stored picture name is checked, not its value.
        assertTrue(server.users[10]!!.str("profilePicture") != null)
        // The photo screen is left while another upload runs.
        GeneralImageFetcherFragment.onOptionSelected.onGallery(Uri.fromFile(photo))
        // The picture fragment is removed while the third upload is still unanswered, and
        // waitForReplies then delivers the late reply. The test passes if nothing throws.
        profile.supportFragmentManager.beginTransaction().remove(pic).commitNow()
        waitForReplies()

        // Assign a role and a block.
        profile.findViewById<View>(R.id.btnAssignRole).performClick()
        idle()
        // single() fails the test if the click opened no role dialog or more than one.
        val dialog = profile.supportFragmentManager.fragments.filterIsInstance<EmployeeRole4Fragment>().single().requireView()
        dialog.findViewById<View>(R.id.role).performClick()
        // Each click opens a popup and the pick right after it answers that popup, so clicks and
        // picks must alternate.
        pick("ROLE_BLOCK_OFFICER")
        dialog.findViewById<View>(R.id.addBlock).performClick()
        pick("North A")
        dialog.findViewById<View>(R.id.assignRole).performClick()
        waitUntil { profile.text(R.id.details).contains("Assigned places: North A") }
        assertEquals("Block Officer", profile.text(R.id.role))
        // The stored assignment refers to the picked block by id, and North A has id 11 on the
        // stub server.
        assertEquals("ROLE_BLOCK_OFFICER", server.users[10]!!.arr("roles")[0].asString)
        assertEquals(11, server.assignments[10]!!.arr("blocks")[0].asJsonObject.get("id").asInt)
    }

    @Test
    fun anEmployeeDialogClosedBeforeItsReplyOpensNothing() {
        val drawer = signIn("9000000005")
        // The dialog is built by hand with only its employeeId argument, 2, instead of being
        // reached through a list.
        val dialog = SingleEmployeeFragment().apply { arguments = Bundle().apply { putInt("employeeId", 2) } }
        dialog.show(drawer.supportFragmentManager, null)
        drawer.supportFragmentManager.executePendingTransactions()
        // The dialog is dismissed before the employee reply arrives. waitForReplies then delivers
        // the reply to a dialog that is no longer shown, and no activity may be started from it.
        dialog.dismiss()
        drawer.supportFragmentManager.executePendingTransactions()
        waitForReplies()
        assertNull(shadowOf(drawer).nextStartedActivity)
    }

    @Test
    fun othersOnlyViewAndUnknownEmployeeIsReported() {
        signIn("9000000005")
        // As SingleEmployeeFragment sends it: the employee id under "eid".
        val profile = launch<ViewEmployeeProfileActivity>(
            Intent(app, ViewEmployeeProfileActivity::class.java).putExtra("eid", 2 as Int?)
        )
        waitUntil { profile.text(R.id.name) == "Dina District" }
        // This user gets neither control: the Assign Role button is GONE, and the photo parent has
        // no click listener at all.
        assertEquals(View.GONE, profile.findViewById<View>(R.id.btnAssignRole).visibility)
        assertFalse(profile.findViewById<View>(R.id.profilePicParent).hasOnClickListeners())

        // The cast to Int? makes Kotlin pick putExtra's Serializable overload, so the id travels
        // as a boxed Integer. uid 999 matches no employee.
        launch<ViewEmployeeProfileActivity>(
            Intent(app, ViewEmployeeProfileActivity::class.java).putExtra("uid", 999 as Int?)
        )
        // Only the toast is checked; the second activity's views are not inspected.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to load employee" }
    }

    @Test
    fun aRefusedAssignmentKeepsTheDialogAndItsPlaces() {
        val profile = openFromEmployeeList(signIn("9000000002"), "Emma Employee")
        waitUntil { profile.text(R.id.name) == "Emma Employee" }
        val dialog = roleDialog(profile, "ROLE_BLOCK_OFFICER")
        dialog.findViewById<View>(R.id.addBlock).performClick()
        pick("North A")
        // Only the place-assignment request fails; the role dialog has already been answered.
        server.failNext("api/roles/places")
        dialog.findViewById<View>(R.id.assignRole).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to assign role" }
        // After the refusal the dialog is still among the activity's fragments, and no assignment
        // was stored for user 10.
        assertTrue(profile.supportFragmentManager.fragments.any { it is EmployeeRole4Fragment })
        assertNull(server.assignments[10])

        // North A is not picked again. The final details list both North A and North B, which
        // shows the dialog kept its earlier place across the failed request.
        dialog.findViewById<View>(R.id.addBlock).performClick()
        pick("North B")
        dialog.findViewById<View>(R.id.assignRole).performClick()
        waitUntil { profile.text(R.id.details).contains("Assigned places: North A, North B") }
    }

    @Test
    fun fieldOfficerKeepsTheWardsOfADataEntryOperator() {
        signIn("9000000004")
        // Deepak's user id is looked up by name in the employee store rather than fixed, and
        // single() fails if the name matches no employee or several.
        val deepak = server.employees.all().single { it.str("name") == "Deepak Entry" }.int("userId")!!
        val profile = launch<ViewEmployeeProfileActivity>(Intent(app, ViewEmployeeProfileActivity::class.java).putExtra("uid", deepak as Int?))
        waitUntil { profile.text(R.id.name) == "Deepak Entry" }
        // Assign Role is tapped without picking any ward in the dialog.
        roleDialog(profile, "ROLE_DATA_ENTRY").findViewById<View>(R.id.assignRole).performClick()
        waitUntil { server.assignments[deepak] != null }
        // Even so the stored assignment holds exactly one ward, with id 1111; single() would fail
        // on zero wards or several.
        assertEquals(1111, server.assignments[deepak]!!.arr("wards").single().asJsonObject.int("id"))
    }

    @Test
    fun headOfficeIsOfferedTheBlocksOfTheDistrictPickedLast() {
        signIn("9000000001")
        val profile = launch<ViewEmployeeProfileActivity>(Intent(app, ViewEmployeeProfileActivity::class.java).putExtra("uid", 10 as Int?))
        waitUntil { profile.text(R.id.name) == "Emma Employee" }
        val dialog = roleDialog(profile, "ROLE_BLOCK_OFFICER")
        // Both districts are picked in the same dialog, North first and South second.
        for (district in listOf("North", "South")) {
            dialog.findViewById<View>(R.id.district).performClick()
            pick(district)
        }
        dialog.findViewById<View>(R.id.addBlock).performClick()
        // Only South's blocks are offered, so the block list follows the district picked last, and
        // the earlier North choice leaves nothing behind.
        assertEquals(listOf("South A", "South B"), popupTitles())
    }

    /** Taps Assign Role and picks [role] in the dialog it opens; returns the dialog's view. */
    private fun roleDialog(profile: ViewEmployeeProfileActivity, role: String): View {
        profile.findViewById<View>(R.id.btnAssignRole).performClick()
        idle()
        // single() fails if the click did not open exactly one role dialog.
        val dialog = profile.supportFragmentManager.fragments.filterIsInstance<EmployeeRole4Fragment>().single().requireView()
        dialog.findViewById<View>(R.id.role).performClick()
        pick(role)
        return dialog
    }

    /** Drawer "View Employees", the district filter as preset, then the employee's row. */
    private fun openFromEmployeeList(drawer: DrawerActivity, name: String): ViewEmployeeProfileActivity {
        // The drawer's <fragment> tag gives HomeFragment's RecyclerView its own id.
        val menu = drawer.supportFragmentManager.findFragmentById(R.id.homeFragment)!!.requireView() as RecyclerView
        boundRows(menu).first { it.findViewById<TextView>(R.id.title).text == "View Employees" }.performClick()
        idle()
        val host = drawer.supportFragmentManager.findFragmentById(R.id.frame) as EmployeeList2Fragment
        host.requireView().findViewById<View>(R.id.viewReport).performClick()
        idle()
        val results = host.childFragmentManager.findFragmentById(R.id.frame)!!.requireView().findViewById<RecyclerView>(R.id.list)
        waitUntil { (results.adapter?.itemCount ?: 0) > 0 }
        boundRows(results).first { it.findViewById<TextView>(R.id.name).text == name }.findViewById<View>(R.id.call).performClick()
        return next(drawer)
    }

    private fun boundRows(list: RecyclerView): List<View> {
        // measure(0, 0) passes UNSPECIFIED specs, and layout gives the list a 1000 by 4000 pixel
        // frame, so the adapter binds the rows that fit. findViewHolderForAdapterPosition returns
        // null for any unbound position, and mapNotNull drops it.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        return (0 until list.adapter!!.itemCount).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /** Picks the item titled [title] in the PopupMenu shown last. */
    private fun pick(title: String) {
        // ShadowPopupMenu keeps the last PopupMenu that was shown, so this helper must run right
        // after the click that opened the menu.
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.first { it.title == title }
        // The shadow's stored click listener is called directly with the matching item, as a tap
        // would call it. The first call above throws if no item has that title.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        // idle lets anything the listener posted run before the test's next step.
        idle()
    }

    /**
     * Reads a TextView's text as a String so it can be compared with assertEquals and contains.
     */
    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
}
