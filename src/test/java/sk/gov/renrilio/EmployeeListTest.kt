/*
 * Opens "View Employees" from the drawer, fills in the filter form and reads the list that
 * submitting it opens, as each role in turn. submit waits until exactly one EmployeeList2Fragment
 * is inside a drawer fragment and has employees, then returns it. The paging tests add eleven
 * staff, which with ten rows a page means a second page must be fetched; dragToEnd makes the
 * list's scroll listeners believe the user scrolled to the end. Checks on distinct ids prove that
 * a page is not added twice.
 */
package sk.gov.renrilio

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.ViewEmployeeActivity
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.fragments.EmployeeList2Fragment
import sk.gov.renrilio.fragments.EmployeeListFragment
import sk.gov.renrilio.fragments.report.EmployeeReportFilterFragment
import stubserver.assign
import stubserver.json
import stubserver.registerEmployee
import stubserver.str

/** View the employees of a place, filter and search them. */
class EmployeeListTest : AppTestBase() {

    /**
     * The district admin's form fixes the district and hides the head-office option. The list
     * holds only the seed staff, not the employee posted in district 2, and the search matches
     * regardless of case.
     */
    @Test
    fun districtAdminListsItsDistrictsEmployeesAndSearches() {
        server.registerEmployee(
            json("name" to "Sonam South", "phoneNumber" to "9000000020", "designation" to json("id" to 1, "name" to "Agriculture Officer"),
                "placeOfPosting" to 2, "block" to json("id" to 21)),
        )
        server.assign(server.employees.all().last(), "ROLE_BLOCK_OFFICER", null)
        val drawer = signIn("9000000002")
        val form = employeeForm(drawer)
        assertEquals("North", form.district.text)
        assertEquals(View.GONE, form.headOfficeEmployee.visibility)
        val list = submit(drawer, form)
        assertEquals(
            listOf("Dina District", "Bikash Block", "Farida Field", "Deepak Entry", "Amit Approver", "Olga Organic", "Emma Employee"),
            rowTexts(list.employeeList),
        )

        list.search.setText("bikash")
        // Searching sends a new request, so the test waits for the list to shrink to the one
        // match.
        waitUntil { list.employees.size == 1 }
        assertEquals(listOf("Bikash Block"), rowTexts(list.employeeList))
        // A row's call button opens the profile screen with the employee's user id, 3, as uid.
        list.employeeList.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.call).performClick()
        val profile = shadowOf(list.requireActivity()).nextStartedActivity
        assertEquals(ViewEmployeeProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(3, profile.getIntExtra("uid", 0))
    }

    /**
     * 11 staff matching "staff" come as a page of 10 and then a page of 1. The final list is Staff
     * 0 to Staff 10 in order, with none repeated and none missing, even though these staff have no
     * user account.
     */
    @Test
    fun searchResultsPageOnWithoutRepeatsAndStaffWithoutAUserAreListed() {
        addStaff()
        val drawer = signIn("9000000002")
        val list = submit(drawer, employeeForm(drawer))
        list.search.setText("staff")
        // Staff 0 in the first position shows that the search results have replaced the unfiltered
        // list.
        waitUntil { list.employees.size == 10 && list.employees[0].name == "Staff 0" }
        dragToEnd(list.employeeList)
        waitForReplies()
        assertEquals((0..10).map { "Staff $it" }, rowTexts(list.employeeList))
    }

    /**
     * EmployeeListFragment, shown directly, loads the district's 7 seed staff and 11 added staff,
     * 10 a page. After a second drag it must still show the list.
     */
    @Test
    fun olderListsPageWithoutRepeats() {
        addStaff()
        val drawer = signIn("9000000002")
        // EmployeeListFragment: the district's staff (7 + 11), 10 a page.
        val list = EmployeeListFragment()
        // commitNow attaches the list at once, so it starts loading before the wait below.
        drawer.supportFragmentManager.beginTransaction().replace(R.id.frame, list).commitNow()
        waitUntil { list.employees.size == 10 }
        dragToEnd(list.employeeList)
        waitForReplies()
        // Both checks are needed: 18 distinct ids and 18 entries together show that nothing was
        // added twice.
        assertEquals(18, list.employees.map { it.id }.distinct().size)
        assertEquals(18, list.employees.size)
        dragToEnd(list.employeeList)
        waitForReplies()
        // A drag after the last page must not hide the list.
        assertEquals(View.VISIBLE, list.employeeList.visibility)

        // A failing filter whose screen was left meanwhile.
        server.stop()
        list.btnBlock.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        drawer.supportFragmentManager.beginTransaction().remove(list).commitNow()
        waitForReplies()
    }

    /**
     * ViewEmployeeActivity, as the super admin, must also page 20 employees without repeats.
     */
    @Test
    fun olderEmployeeScreenPagesWithoutRepeats() {
        addStaff()
        signIn("9000000001")
        // setup takes the activity through create, start and resume, so it starts loading as it
        // would when launched.
        val screen = Robolectric.buildActivity(ViewEmployeeActivity::class.java).setup().get()
        waitUntil { screen.employees.size == 10 }
        dragToEnd(screen.employeeList)
        waitForReplies()
        assertEquals(20, screen.employees.map { it.id }.distinct().size)
        assertEquals(20, screen.employees.size)
    }

    /**
     * The block officer must pick a block before submitting. The only block it is offered is its
     * own, and the result holds that block's three employees.
     */
    @Test
    fun blockOfficerMustPickItsBlockAndSeesOnlyItsStaff() {
        val drawer = signIn("9000000003")
        val form = employeeForm(drawer)
        // Typing in the search box while the form is shown does not end the screen.
        (drawer.supportFragmentManager.findFragmentById(R.id.frame) as EmployeeList2Fragment).search.setText("bikash")
        idle()
        form.submit.performClick()
        idle()
        assertEquals("Select atleast one block", ShadowToast.getTextOfLatestToast())
        // A refused submit opens no list.
        assertTrue(lists(drawer).isEmpty())

        form.addBlock.performClick()
        assertEquals(listOf("North A"), popupTitles())
        pickInPopup("North A")
        assertEquals(listOf("Bikash Block", "Farida Field", "Deepak Entry"), rowTexts(submit(drawer, form).employeeList))
    }

    /**
     * A field officer is offered exactly one GPU, its own, and must pick it before submitting.
     */
    @Test
    fun fieldOfficerMustPickItsGpu() {
        val drawer = signIn("9000000004")
        val form = employeeForm(drawer)
        form.submit.performClick()
        idle()
        assertEquals("Select atleast one GPU", ShadowToast.getTextOfLatestToast())
        assertTrue(lists(drawer).isEmpty())

        form.addGpu.performClick()
        assertEquals(1, popupTitles().size)
        pickInPopup(popupTitles().single())
        assertEquals(listOf("Farida Field", "Deepak Entry"), rowTexts(submit(drawer, form).employeeList))
    }

    /**
     * Submitting with no filter at all is refused. Ticking head office hides the location filter
     * and lists only staff with no place, the three head-office users.
     */
    @Test
    fun superAdminListsHeadOfficeEmployeesOnlyWhenTicked() {
        val drawer = signIn("9000000001")
        val form = employeeForm(drawer)
        assertEquals(View.VISIBLE, form.headOfficeEmployee.visibility)
        form.submit.performClick()
        idle()
        assertEquals("Please select atleast one filter", ShadowToast.getTextOfLatestToast())
        assertTrue(lists(drawer).isEmpty())

        form.headOfficeEmployee.performClick()
        assertEquals(View.GONE, form.locationFilter.visibility)
        assertEquals(listOf("Suresh Admin", "Esha Executive", "Omar Organic"), rowTexts(submit(drawer, form).employeeList))
    }

    /** Eleven staff in block North A with no user of their own: Staff 0 ... Staff 10. */
    private fun addStaff() = repeat(11) {
        // %02d gives each staff member a phone number of its own, 00 to 10.
        server.employees.save(json("name" to "Staff $it", "phoneNumber" to "98000000%02d".format(it),
            "designation" to json("id" to 1, "name" to "Agriculture Officer"), "placeOfPosting" to 2, "block" to json("id" to 11, "name" to "North A")))
    }

    /** A finger drag to the end of the list: the list's scroll listeners see the drag and the scroll. */
    private fun dragToEnd(list: RecyclerView) {
        // Rows are laid out first so that the list has the items the scroll listeners check.
        rowTexts(list)
        // mScrollListeners is a private RecyclerView field read by reflection, so the listeners
        // the app added can be called directly.
        @Suppress("UNCHECKED_CAST")
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }.get(list) as List<RecyclerView.OnScrollListener>
        // toList copies the listeners, so one that adds or removes a listener while being called
        // cannot disturb this loop.
        listeners.toList().forEach { it.onScrollStateChanged(list, RecyclerView.SCROLL_STATE_DRAGGING); it.onScrolled(list, 0, 1) }
    }

    /**
     * The field officer is given two GPUs in another block, so the form starts with that block
     * chosen but no GPU picked. After the refused submit, deleting the block chip must offer both
     * of its GPUs again, which shows the submit did not clear them.
     */
    @Test
    fun aRefusedSubmitLeavesTheAssignedPlacesWhole() {
        val farida = server.employees.all().single { it.str("phoneNumber") == "9000000004" }
        // false is passed as the last argument to assignment together with the two places.
        server.assign(farida, "ROLE_FIELD_OFFICER", server.places.assignment(listOf(server.places.place(2, 111), server.places.place(2, 121)), false))
        val drawer = signIn("9000000004")
        val form = employeeForm(drawer)
        form.submit.performClick()
        idle()
        assertEquals("Select atleast one GPU", ShadowToast.getTextOfLatestToast())
        form.blockParent.getChildAt(0).findViewById<View>(R.id.delete).performClick()
        assertEquals(listOf("North B-1", "North B-2"), form.availableGpus.map { it.name })
    }

    /**
     * For the super admin, the block, GPU and ward choices follow what has been picked above them.
     * Each ward is offered once even though two GPUs are picked, and changing the district empties
     * all three lists.
     */
    @Test
    fun superAdminsPicksFollowTheDistrictAndOfferEachWardOnce() {
        val drawer = signIn("9000000001")
        val form = employeeForm(drawer)
        form.district.performClick()
        pickInPopup("North")
        form.addBlock.performClick()
        pickInPopup("North A")
        form.addGpu.performClick()
        pickInPopup("North A-1")
        form.addGpu.performClick()
        pickInPopup("North A-2")
        form.addWard.performClick()
        // The wards offered are those of both picked GPUs, each listed once.
        assertEquals(listOf("North A-1 Ward 1", "North A-1 Ward 2", "North A-2 Ward 1", "North A-2 Ward 2"), popupTitles())

        form.district.performClick()
        pickInPopup("South")
        // Picking another district removes the blocks, GPUs and wards already picked and offers
        // that district's blocks instead.
        assertEquals(listOf(0, 0, 0), listOf(form.blockParent, form.gpuParent, form.wardParent).map { it.childCount })
        form.addBlock.performClick()
        assertEquals(listOf("South A", "South B"), popupTitles())
    }

    /** Drawer "View Employees": the filter form the list shows first. */
    private fun employeeForm(drawer: DrawerActivity): EmployeeReportFilterFragment {
        // The menu shows the filter form in the drawer, and fragment finds it there.
        openMenu(drawer, "View Employees")
        return fragment(drawer)
    }

    /** Result lists opened so far: lists inside the drawer's list. */
    private fun lists(drawer: DrawerActivity) =
        drawer.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<EmployeeList2Fragment>()

    /** Submits the form and waits for the list it opens to be filled. */
    private fun submit(drawer: DrawerActivity, form: EmployeeReportFilterFragment): EmployeeList2Fragment {
        // The tap on submit adds the result list; the wait returns only once exactly one list
        // exists and has rows, so a list that stays empty makes the test time out.
        form.submit.performClick()
        // singleOrNull makes the wait fail while there is no list or more than one.
        waitUntil { lists(drawer).singleOrNull()?.employees?.isNotEmpty() == true }
        return lists(drawer).single()
    }
}
