/*
 * Signs in as district admin or block officer and checks the Statistics tab's counts, what a
 * tapped count opens, and the data behind the Charts tab. seedAroundBlock11 adds staff and farmers
 * both inside and outside the seed users' areas, so the counts prove that each role sees only its
 * own area. The count rows are read from NumbersFragment.linearParent as a title-to-count map.
 * drillDown taps a count and returns the names the farmer report then lists.
 */
package sk.gov.renrilio

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.fragments.dashboard.ChartsFragment
import sk.gov.renrilio.fragments.dashboard.DashboardEmployeeList
import sk.gov.renrilio.fragments.dashboard.DashboardHostFragment
import sk.gov.renrilio.fragments.dashboard.NumbersFragment
import sk.gov.renrilio.fragments.report.FarmerReportFragment
import stubserver.assign
import stubserver.createFarmer
import stubserver.json
import stubserver.registerEmployee

/** The dashboard's counts, their drill-down lists and its charts. */
class DashboardTest : AppTestBase() {

    /**
     * Of the three added farmers, the district admin counts the two in its district along with the
     * verified seed farmer, for 3 registered, 1 verified and 2 not verified.
     */
    @Test
    fun districtAdminSeesItsDistrictsCountsAndDrillsDown() {
        seedAroundBlock11()
        val drawer = signIn("9000000002")
        val numbers = numbers(drawer)
        // The seven rows fill in from replies, so the test waits for all of them before comparing
        // the whole map.
        waitUntil { rows(numbers).size == 7 }
        assertEquals(
            mapOf(
                "District Admins" to "1", "Block Officers" to "1", "Field Officers" to "1", "Data Entry Operator" to "1",
                "Registered Farmers" to "3", "Verified Farmers" to "1", "Non verified Farmers" to "2",
            ),
            rows(numbers),
        )

        row(numbers, "Block Officers").performClick()
        idle()
        // Tapping an employee count opens a DashboardEmployeeList dialog in the Statistics tab's
        // child manager, and its rows fill in later.
        val dialog = numbers.childFragmentManager.fragments.filterIsInstance<DashboardEmployeeList>().single()
        waitUntil { dialog.employees.isNotEmpty() }
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.list)
        assertEquals(listOf("Bikash Block"), rowTexts(list))
        // Each employee row's view button opens the profile screen with that employee's user id as
        // uid.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.view).performClick()
        val profile = shadowOf(drawer).nextStartedActivity
        assertEquals(ViewEmployeeProfileActivity::class.java.name, profile.component!!.className)
        assertEquals(3, profile.getIntExtra("uid", 0))

        // The employee dialog is closed first so the farmer tap below reaches the Statistics tab.
        dialog.dismiss()
        assertEquals(listOf("Asha Rai"), drillDown(drawer, numbers, "Verified Farmers"))
    }

    /**
     * A block officer's counts cover only block 11, so registered farmers drop to 2 and district
     * admins to 0. After the dashboard is opened again, it still drills down correctly.
     */
    @Test
    fun blockOfficerSeesOnlyItsBlockAndEachVerificationStatus() {
        seedAroundBlock11()
        val drawer = signIn("9000000003")
        val numbers = numbers(drawer)
        waitUntil { rows(numbers).size == 7 }
        assertEquals(
            mapOf(
                "District Admins" to "0", "Block Officers" to "1", "Field Officers" to "1", "Data Entry Operator" to "1",
                "Registered Farmers" to "2", "Verified Farmers" to "1", "Non verified Farmers" to "1",
            ),
            rows(numbers),
        )
        assertEquals(listOf("Bina Gurung"), drillDown(drawer, numbers, "Non verified Farmers"))

        // Opening the dashboard from the menu again must clear the farmer report left from the
        // first drill-down.
        openMenu(drawer, "View Dashboard")
        val again = numbers(drawer)
        // The report's pages went with it.
        assertTrue(drawer.supportFragmentManager.fragments.none { it is FarmerReportFragment })
        waitUntil { rows(again).size == 7 }
        assertEquals(listOf("Asha Rai", "Bina Gurung"), drillDown(drawer, again, "Registered Farmers"))
    }

    /**
     * Selecting tab 1 builds the charts from the seeded crop and livestock totals, in the order
     * the server returns them.
     */
    @Test
    fun chartsTabHoldsTheCropPieAndTheLivestockBars() {
        val drawer = signIn("9000000002")
        fragment<DashboardHostFragment>(drawer).tabLayout.getTabAt(1)!!.select()
        val charts = fragment<ChartsFragment>(drawer)

        val pie = charts.pieChart.data!!.dataSet
        assertEquals("Crop", pie.label)
        assertEquals(listOf("Rice" to 400f, "Wheat" to 100f, "Ginger" to 700f), pie.entries.map { it.label to it.value })
        // Every pie slice must have a color of its own.
        assertEquals(3, pie.colors.distinct().size)

        val bars = charts.barChart.data!!.dataSet
        assertEquals("Livestock data", bars.label)
        assertEquals(listOf(0f to 100f, 1f to 200f, 2f to 30f, 3f to 60f, 4f to 120f, 5f to 80f), bars.entries.map { it.x to it.y })
        // Bar x-values are indexes 0 to 5, and the axis formatter turns each index into the animal
        // at that position in this list.
        assertEquals(listOf("Cow", "Pig", "Poultry", "Yak", "Sheep", "Goat"), charts.barChart.xAxis.valueFormatter!!.values.toList())
    }

    /**
     * A district-2 block officer, an unverified farmer in block 11, one in block 12 (district 1)
     * and one in district 2; the seed's verified Asha Rai lives in block 11.
     */
    private fun seedAroundBlock11() {
        // An employee posted in district 2, made a block officer, who must not appear in the
        // district-1 roles' counts.
        server.registerEmployee(
            json("name" to "Sonam South", "phoneNumber" to "9000000020", "designation" to json("id" to 1, "name" to "Agriculture Officer"),
                "placeOfPosting" to 2, "block" to json("id" to 21)),
        )
        // Passing null instead of an assignment to assign gives the new block officer no places of
        // its own.
        server.assign(server.employees.all().last(), "ROLE_BLOCK_OFFICER", null)
        // Each farmer gets a phone number made from its ward id, so no two collide.
        for ((name, ward) in listOf("Bina Gurung" to 1121, "Chong Bhutia" to 1211, "Dawa Lepcha" to 2111)) {
            server.createFarmer(
                json("firstName" to name.substringBefore(' '), "lastName" to name.substringAfter(' '), "phoneNumber" to "9${ward}00000", "ward" to json("id" to ward)),
                null,
            )
        }
    }

    /** The dashboard's Statistics tab. */
    private fun numbers(drawer: DrawerActivity) = fragment<NumbersFragment>(drawer)

    /** Taps a farmer-count row: the names the farmer report then lists. */
    private fun drillDown(drawer: DrawerActivity, numbers: NumbersFragment, title: String): List<String> {
        // Reports can sit directly in the drawer or in a fragment's child manager, so both levels
        // are searched.
        fun reports() = drawer.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }.filterIsInstance<FarmerReportFragment>()
        // Reports that already exist are noted first, so the wait below picks only the one this
        // tap opens.
        val shown = reports()
        row(numbers, title).performClick()
        var report: FarmerReportFragment? = null
        waitUntil {
            // Laying out the drawer each round lets the report's list build its rows before they
            // are read.
            layOut(drawer)
            report = reports().find { it !in shown && it.farmers.isNotEmpty() }
            report != null
        }
        // rowTexts reads the names from the list's laid-out rows.
        return rowTexts(report!!.farmerList)
    }

    /**
     * The count rows are direct children of linearParent, not a RecyclerView, so they are read by
     * index.
     */
    private fun rowViews(numbers: NumbersFragment) = numbers.linearParent.let { p -> (0 until p.childCount).map { p.getChildAt(it) } }

    private fun rows(numbers: NumbersFragment) =
        rowViews(numbers).associate { it.findViewById<TextView>(R.id.title).text.toString() to it.findViewById<TextView>(R.id.count).text.toString() }

    private fun row(numbers: NumbersFragment, title: String) =
        rowViews(numbers).single { it.findViewById<TextView>(R.id.title).text == title }
}
