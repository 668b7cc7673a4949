/*
 * Drives the report screens end to end under Robolectric against a local test server. Each test
 * seeds farmers into the server's tables through farmer, signs in as a user of some role, opens
 * the filter form from the drawer and submits it. Submitting adds a ReportHostFragment whose tabs
 * hold one page per ticked report. tab moves the pager and waits until that page is resumed with
 * its progress bar gone, and waitForReply repeats that wait after each filter change. Exports are
 * checked by matching each new server export file, byte for byte, with the copy in the public
 * Downloads folder.
 */
package sk.gov.renrilio

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.ReportActivity
import sk.gov.renrilio.fragments.DocumentDownloaderFragment
import sk.gov.renrilio.fragments.report.BenefitReportFragment
import sk.gov.renrilio.fragments.report.CropReportFragment
import sk.gov.renrilio.fragments.report.FarmerReportFilterFragment2
import sk.gov.renrilio.fragments.report.FarmerReportFragment
import sk.gov.renrilio.fragments.report.LandReportFragment
import sk.gov.renrilio.fragments.report.PISReportFragment
import sk.gov.renrilio.fragments.report.ReportHostActivity
import sk.gov.renrilio.fragments.report.ReportHostFragment
import stubserver.createFarmer
import stubserver.json
import java.io.File

/** Filter and view the five farmer reports, and export them as PDF and Excel. */
class ReportTest : AppTestBase() {

    @Test
    fun districtAdminFiltersByBlockAndSearchesTheFarmerReport() {
        // Only this farmer's ward lies in the block picked below, as the filtered list shows; the
        // other two farmers stay out of the result.
        farmer("Bina Gurung", 1121)
        farmer("Chong Bhutia", 1211)
        farmer("Dawa Lepcha", 2111)
        val drawer = signIn("9000000002")
        val form = reportForm(drawer)
        // The district is filled in from the signed-in user without any pick.
        assertEquals("North", form.district.text)
        form.selectBlock.performClick()
        form.addBlock.performClick()
        // The block popup offers only the district's two blocks.
        assertEquals(listOf("North A", "North B"), popupTitles())
        pickInPopup("North A")
        form.submit.performClick()

        val report = fragment<FarmerReportFragment>(drawer)
        waitUntil { report.farmers.isNotEmpty() }
        // The list also holds a farmer the test did not seed, so the server's data already has one
        // in this block.
        assertEquals(listOf("Asha Rai", "Bina Gurung"), rowTexts(report.farmerList))

        // Typing alone sends the search, with no button press, and the lower-case text still
        // matches, so the match ignores case.
        report.search.setText("bina")
        waitForReply(report.progressBar)
        assertEquals(listOf("Bina Gurung"), rowTexts(report.farmerList))
    }

    @Test
    fun eachReportNarrowsItsListByItsOwnFilter() {
        // The two plots add up to 4.6 + 5.4 = 10 acres, which falls inside the 5 to 20 range used
        // below and is the "10" shown in the land column.
        farmer("Bina Gurung", 1121,
            "cropDetails" to listOf(json("crop" to json("id" to 3, "name" to "Maize"), "yieldInKg" to 300)),
            "benefitReceived" to listOf(benefit(1, 2, "Bio-fertilizer")),
            "productionLinkedIncentives" to listOf(json("amount" to "5000")),
            "landDetails" to listOf(json("farmSizeInAcres" to 4.6, "ward" to 1121), json("farmSizeInAcres" to 5.4, "ward" to 1121)))
        // An incentive of 50000 lies inside the 10000 to 100000 range below, while the first
        // farmer's 5000 lies outside it.
        farmer("Chong Bhutia", 1211,
            "benefitReceived" to listOf(benefit(1, 1, "Seeds")),
            "productionLinkedIncentives" to listOf(json("amount" to "50000")))
        farmer("Dorji Sherpa", 1212, "benefitReceived" to listOf(benefit(2, 3, "Power Tiller")))
        val drawer = signIn("9000000002")
        val form = reportForm(drawer)
        // The farmer report is never clicked here yet still gets a tab, so its radio starts
        // ticked.
        listOf(form.cropRadio, form.benefitRadio, form.pisRadio, form.landRadio).forEach { it.performClick() }
        form.submit.performClick()
        val host = reportHost(drawer)
        // Tabs follow a fixed report order, not the order in which the radios were clicked.
        assertEquals(listOf("Farmer Report", "Crop Report", "Benefit Report", "PIS Report", "Land Report"),
            (0 until host.tabLayout.tabCount).map { host.tabLayout.getTabAt(it)!!.text })

        val crops = tab<CropReportFragment>(host, 1)
        assertEquals(listOf("Asha Rai", "Bina Gurung"), rowTexts(crops.farmerList))
        crops.crop.performClick()
        pickInPopup("Maize")
        waitForReply(crops.progressBar)
        assertEquals(listOf("Bina Gurung"), rowTexts(crops.farmerList))

        val benefits = tab<BenefitReportFragment>(host, 2)
        // Before any scheme is picked, the benefit report lists only the farmers who hold a
        // benefit.
        assertEquals(listOf("Bina Gurung", "Chong Bhutia", "Dorji Sherpa"), rowTexts(benefits.farmerList))
        benefits.scheme.performClick()
        // This scheme keeps the two farmers whose benefit carries scheme id 1.
        pickInPopup("Organic Mission")
        waitForReply(benefits.progressBar)
        assertEquals(listOf("Bina Gurung", "Chong Bhutia"), rowTexts(benefits.farmerList))
        benefits.benefit.performClick()
        // The benefit popup offers only the picked scheme's benefits.
        assertEquals(listOf("Seeds", "Bio-fertilizer"), popupTitles())
        pickInPopup("Seeds")
        waitForReply(benefits.progressBar)
        assertEquals(listOf("Chong Bhutia"), rowTexts(benefits.farmerList))
        // A new scheme pick drops the earlier benefit pick: only the scheme-2 farmer remains,
        // though Seeds was picked before.
        benefits.scheme.performClick()
        pickInPopup("Farm Mechanisation")
        waitForReply(benefits.progressBar)
        assertEquals(listOf("Dorji Sherpa"), rowTexts(benefits.farmerList))

        val pis = tab<PISReportFragment>(host, 3)
        assertEquals(listOf("Bina Gurung", "Chong Bhutia"), rowTexts(pis.farmerList))
        pis.startAmount.setText("10000")
        pis.endAmount.setText("100000")
        pis.go.performClick()
        waitForReply(pis.progressBar)
        assertEquals(listOf("Chong Bhutia"), rowTexts(pis.farmerList))
        // The amount column shows the incentive just as the server sent it.
        assertEquals(listOf("50000"), rowTexts(pis.farmerList, R.id.incentiveAmount))

        val lands = tab<LandReportFragment>(host, 4)
        assertEquals(listOf("Asha Rai", "Bina Gurung"), rowTexts(lands.farmerList))
        lands.miniQty.setText("5")
        lands.maxQty.setText("20")
        lands.go.performClick()
        waitForReply(lands.progressBar)
        assertEquals(listOf("Bina Gurung"), rowTexts(lands.farmerList))
        // The land column shows the sum of the farmer's plots, worked out above as 10.
        assertEquals(listOf("10"), rowTexts(lands.farmerList, R.id.land))
    }

    @Test
    fun aNewFilterWithoutMatchesEmptiesEachReport() {
        // With a single seeded farmer, each report starts at one shown row, so a filter that
        // matches nothing drops it to zero.
        farmer("Bina Gurung", 1121,
            "benefitReceived" to listOf(benefit(1, 2, "Bio-fertilizer")),
            "productionLinkedIncentives" to listOf(json("amount" to "5000")))
        val drawer = signIn("9000000002")
        val form = reportForm(drawer)
        // Clicking the farmer radio unticks that report, so the crop report opens as tab 0.
        listOf(form.farmerRadio, form.cropRadio, form.benefitRadio, form.pisRadio, form.landRadio).forEach { it.performClick() }
        form.submit.performClick()
        val host = reportHost(drawer)

        val crops = tab<CropReportFragment>(host, 0)
        assertEquals(1, shownRows(crops.farmerList))
        crops.crop.performClick()
        // No farmer grows this crop, so the list empties.
        pickInPopup("Orange")
        waitForReply(crops.progressBar)
        assertEquals(0, shownRows(crops.farmerList))

        val benefits = tab<BenefitReportFragment>(host, 1)
        assertEquals(1, shownRows(benefits.farmerList))
        benefits.scheme.performClick()
        pickInPopup("Farm Mechanisation")
        waitForReply(benefits.progressBar)
        assertEquals(0, shownRows(benefits.farmerList))

        // An empty start amount leaves that end of the range open.
        val pis = tab<PISReportFragment>(host, 2)
        assertEquals(1, shownRows(pis.farmerList))
        // An end of 100 lies below the seeded incentive of 5000.
        pis.endAmount.setText("100")
        pis.go.performClick()
        waitForReply(pis.progressBar)
        assertEquals(0, shownRows(pis.farmerList))

        val lands = tab<LandReportFragment>(host, 3)
        assertEquals(1, shownRows(lands.farmerList))
        // A minimum of 100 acres is more than any seeded plot.
        lands.miniQty.setText("100")
        lands.go.performClick()
        waitForReply(lands.progressBar)
        assertEquals(0, shownRows(lands.farmerList))
    }

    @Test
    fun aSuperAdminsPlacesStayUsableAndFollowTheDistrict() {
        val drawer = signIn("9000000001")
        val form = reportForm(drawer)
        // Unlike the district admin, this user picks the district.
        form.district.performClick()
        pickInPopup("North")
        form.selectBlock.performClick()
        form.addBlock.performClick()
        pickInPopup("North A")
        // A submit refused for its dates leaves the picked block's GPUs in place.
        form.checkBox.performClick()
        form.submit.performClick()
        idle()
        assertEquals("Both start and end date has to be selected", ShadowToast.getTextOfLatestToast())
        // A second block can still be added after the refused submit.
        form.addBlock.performClick()
        pickInPopup("North B")

        form.selectGpu.performClick()
        form.addGPU.performClick()
        pickInPopup("North A-1")
        form.addGPU.performClick()
        pickInPopup("North A-2")
        form.selectWard.performClick()
        form.addWard.performClick()
        // The ward popup lists the wards of both picked GPUs, grouped in the order the GPUs were
        // picked.
        assertEquals(listOf("North A-1 Ward 1", "North A-1 Ward 2", "North A-2 Ward 1", "North A-2 Ward 2"), popupTitles())

        form.district.performClick()
        pickInPopup("South")
        // Picking another district empties the block, GPU and ward chip rows.
        assertEquals(listOf(0, 0, 0), listOf(form.blockParent, form.gpuParent, form.wardParent).map { it.childCount })
        form.selectBlock.performClick()
        form.addBlock.performClick()
        // The block popup now offers the new district's blocks.
        assertEquals(listOf("South A", "South B"), popupTitles())
    }

    @Test
    fun theFilterButtonGoesBackToTheReportsItLeft() {
        farmer("Bina Gurung", 1121, "cropDetails" to listOf(json("crop" to json("id" to 3, "name" to "Maize"), "yieldInKg" to 300)))
        val drawer = signIn("9000000002")
        val form = reportForm(drawer)
        form.cropRadio.performClick()
        form.submit.performClick()
        val host = reportHost(drawer)
        val crops = tab<CropReportFragment>(host, 1)
        crops.crop.performClick()
        pickInPopup("Maize")
        waitForReply(crops.progressBar)
        // The crop column shows the name of the crop that was picked.
        assertEquals(listOf("Maize"), rowTexts(crops.farmerList, R.id.cropName))

        // The two presses, with the queue run between them, end in a new ReportHostFragment nested
        // in the first host's child fragments.
        host.filter.performClick()
        idle()
        host.filter.performClick()
        var again: ReportHostFragment? = null
        // The lambda assigns again on each poll; singleOrNull keeps it null while there is no new
        // host or more than one.
        waitUntil { again = host.childFragmentManager.fragments.filterIsInstance<ReportHostFragment>().singleOrNull(); again?.isResumed == true }
        // The new crop tab has no crop picked, whatever the earlier one picked.
        val cropsAgain = tab<CropReportFragment>(again!!, 1)
        // With no crop picked, each row's crop column reads "Multiple".
        assertEquals(listOf("Multiple", "Multiple"), rowTexts(cropsAgain.farmerList, R.id.cropName))
    }

    @Test
    fun theOlderReportScreensOpenAndSearch() {
        farmer("Bina Gurung", 1121)
        signIn("9000000002")
        // This screen sets its action-bar title itself, with no filter form shown first.
        assertEquals("Farmer Report", Robolectric.buildActivity(ReportHostActivity::class.java).setup().get().supportActionBar!!.title)
        val search = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        search.search.setText("bina")
        // Typing triggers the search, as on the filter-based report.
        waitUntil { search.farmers.isNotEmpty() }
        assertEquals(listOf("Bina Gurung"), rowTexts(search.farmerList))
    }

    @Test
    fun aDragOnTheLandReportLoadsItsNextPage() {
        // Twelve farmers share one ward, with i acres for farmer i, so there are more rows than
        // one page holds.
        for (i in 1..12) farmer("Farmer$i Tamang", 1111, "landDetails" to listOf(json("farmSizeInAcres" to i.toDouble(), "ward" to 1111)))
        val drawer = signIn("9000000002")
        val form = reportForm(drawer)
        form.farmerRadio.performClick()
        form.landRadio.performClick()
        form.submit.performClick()
        val lands = fragment<LandReportFragment>(drawer)
        waitUntil { lands.farmers.isNotEmpty() }
        // The first page stops at ten rows.
        assertEquals(10, lands.farmers.size)

        // The upward drag makes the list load its next page.
        drag(lands.farmerList)
        waitUntil { lands.farmers.size > 10 }
        // The rows after the first ten are the highest-numbered seeded farmers, so the next page
        // is appended to the list and does not replace it.
        assertEquals(listOf("Farmer10 Tamang", "Farmer11 Tamang", "Farmer12 Tamang"), rowTexts(lands.farmerList).drop(10))
    }

    @Test
    fun reportsExportAsPdfAndExcelAndAreDownloaded() {
        // With the permission already granted, the export starts without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val drawer = signIn("9000000002")
        val form = reportForm(drawer)
        form.pisRadio.performClick()
        form.landRadio.performClick()
        form.submit.performClick()
        val host = reportHost(drawer)

        val farmers = tab<FarmerReportFragment>(host, 0)
        farmers.download.performClick()
        pickInPopup("PDF")
        val pdf = downloaded()
        // The file name starts with the report's name.
        assertTrue(pdf.name.startsWith("farmers"))
        // A PDF file begins with the bytes "%PDF".
        assertEquals("%PDF", String(pdf.readBytes().copyOf(4)))
        val pis = tab<PISReportFragment>(host, 1)
        pis.download.performClick()
        pickInPopup("PDF")
        assertTrue(downloaded().name.startsWith("pis"))

        val lands = tab<LandReportFragment>(host, 2)
        lands.download.performClick()
        pickInPopup("Excel")
        val xlsx = downloaded()
        assertTrue(xlsx.name.endsWith(".xlsx"))
        // An xlsx workbook is a ZIP archive, so it begins with "PK".
        assertEquals("PK", String(xlsx.readBytes().copyOf(2)))
        assertEquals("File has been downloaded to Downloads folder", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aDownloadRefusedOrWithoutStorageAccessClosesItsDialog() {
        val drawer = signIn("9000000002")
        reportForm(drawer).submit.performClick()
        val farmers = tab<FarmerReportFragment>(reportHost(drawer), 0)
        // The menu is pressed twice before PDF is picked from the popup.
        farmers.menu.performClick()
        farmers.menu.performClick()
        pickInPopup("PDF")
        // The storage permission is refused.
        waitUntil { shadowOf(drawer).lastRequestedPermission?.requestedPermissions?.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE) == true }
        val request = shadowOf(drawer).lastRequestedPermission
        // Robolectric records the permission request but never answers it, so the denial is passed
        // to the activity by hand.
        drawer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        // After the denial, no downloader fragment stays open.
        assertTrue(farmers.childFragmentManager.fragments.none { it is DocumentDownloaderFragment })

        // Allowed, but the server refuses the file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The next request under downloads/ gets a 500.
        server.failNext("downloads/", 500)
        farmers.menu.performClick()
        pickInPopup("PDF")
        // A failed report export shows the same toast as a failed app update.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to save apk file" }
        // The downloader fragment is gone after the failure as well.
        assertTrue(farmers.childFragmentManager.fragments.none { it is DocumentDownloaderFragment })
    }

    @Test
    fun aTickedDateRangeNeedsBothDatesAndBoundsTheRegistrations() {
        // The 2020 registration lies outside the 2024 to 2099 range picked below, so only the
        // farmer the test did not seed is listed.
        farmer("Bina Gurung", 1121).addProperty("registeredOn", "15-06-2020")
        val drawer = signIn("9000000002")
        val form = reportForm(drawer)
        form.checkBox.performClick()
        form.submit.performClick()
        idle()
        assertEquals("Both start and end date has to be selected", ShadowToast.getTextOfLatestToast())
        // A refused submit opens no report host.
        assertTrue(reports(drawer).isEmpty())

        // The month is zero-based, as in DatePicker, so 0 is January.
        pickDate(form.startDate, 2024, 0, 1)
        pickDate(form.endDate, 2099, 0, 1)
        form.submit.performClick()
        val report = fragment<FarmerReportFragment>(drawer)
        waitUntil { report.farmers.isNotEmpty() }
        assertEquals(listOf("Asha Rai"), rowTexts(report.farmerList))
    }

    @Test
    fun blockOfficersFormIsFixedToItsBlockAndNeedsOne() {
        farmer("Bina Gurung", 1121).addProperty("registeredOn", "15-06-2020")
        farmer("Chong Bhutia", 1211)
        val drawer = signIn("9000000003")
        val form = reportForm(drawer)
        assertEquals("North", form.district.text)
        form.district.performClick()
        // No popup opens, so this user cannot change the district.
        assertNull(ShadowPopupMenu.getLatestPopupMenu())
        form.submit.performClick()
        idle()
        // This role cannot submit without a block.
        assertEquals("Select atleast one block", ShadowToast.getTextOfLatestToast())
        assertTrue(reports(drawer).isEmpty())

        form.selectBlock.performClick()
        form.addBlock.performClick()
        // This user is offered only one block.
        assertEquals(listOf("North A"), popupTitles())
        pickInPopup("North A")
        form.checkBox.performClick()
        pickDate(form.startDate, 2024, 0, 1)
        form.submit.performClick()
        idle()
        // A ticked range with only a start date is refused.
        assertEquals("Both start and end date has to be selected", ShadowToast.getTextOfLatestToast())
        assertTrue(reports(drawer).isEmpty())
        // Unticked, the picked date no longer bounds the report.
        form.checkBox.performClick()
        form.submit.performClick()
        val report = fragment<FarmerReportFragment>(drawer)
        waitUntil { report.farmers.isNotEmpty() }
        // Both farmers are listed once the date no longer bounds the report.
        assertEquals(listOf("Asha Rai", "Bina Gurung"), rowTexts(report.farmerList))
    }

    @Test
    fun dataEntryOperatorMustPickItsWard() {
        farmer("Bina Gurung", 1112)
        val drawer = signIn("9000000005")
        val form = reportForm(drawer)
        form.submit.performClick()
        idle()
        // This role cannot submit without a ward.
        assertEquals("Select atleast one Ward", ShadowToast.getTextOfLatestToast())
        assertTrue(reports(drawer).isEmpty())

        form.selectWard.performClick()
        form.addWard.performClick()
        // This user is offered exactly one ward.
        assertEquals(1, popupTitles().size)
        pickInPopup(popupTitles().single())
        form.submit.performClick()
        val report = fragment<FarmerReportFragment>(drawer)
        waitUntil { report.farmers.isNotEmpty() }
        // Only the farmer the test did not seed is listed, so the seeded farmer's ward is not this
        // user's ward.
        assertEquals(listOf("Asha Rai"), rowTexts(report.farmerList))
    }

    /** Drawer "View Report": the filter form the report host shows first. */
    private fun reportForm(drawer: DrawerActivity): FarmerReportFilterFragment2 {
        openMenu(drawer, "View Report")
        return fragment(drawer)
    }

    /** The report tabs opened so far: hosts inside the drawer's report host. */
    private fun reports(drawer: DrawerActivity) =
        drawer.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.filterIsInstance<ReportHostFragment>()

    /**
     * Waits for the submitted form's host; single fails the test if more than one host is open.
     */
    private fun reportHost(drawer: DrawerActivity): ReportHostFragment {
        waitUntil { reports(drawer).isNotEmpty() }
        return reports(drawer).single()
    }

    /** Shows the host's tab at position and waits for its first page (a child of the host). */
    private inline fun <reified T : Fragment> tab(host: ReportHostFragment, position: Int): T {
        // With smoothScroll off, the page changes at once.
        host.viewPager.setCurrentItem(position, false)
        var page: T? = null
        waitUntil {
            // Laying out on every poll lets the pager create and attach the page.
            layOut(host.requireActivity())
            page = host.childFragmentManager.fragments.filterIsInstance<T>().firstOrNull()
            // A hidden progress bar means the page's first request has been answered.
            page?.isResumed == true && page!!.requireView().findViewById<View>(R.id.progressBar).visibility == View.GONE
        }
        return page!!
    }

    /** How many rows the list shows, as the screen last laid it out. */
    private fun shownRows(list: RecyclerView): Int {
        // Running the queue first applies pending adapter changes. childCount counts the row views
        // that are laid out, not the adapter's items.
        idle()
        return list.childCount
    }

    /** Waits until the page's request has been answered. */
    private fun waitForReply(progressBar: ProgressBar) = waitUntil { progressBar.visibility == View.GONE }

    /** Export files already checked. */
    private val seen = HashSet<String>()

    /** Waits for the export the server made to be downloaded; checks the file is the server's. */
    private fun downloaded(): File {
        val exports = File(server.dataDir, "downloads")
        var made: File? = null
        var file: File? = null
        waitUntil {
            // singleOrNull yields null while no new export exists and also while two unseen
            // exports exist.
            made = exports.listFiles().orEmpty().filter { it.name !in seen }.singleOrNull()
            file = made?.let { File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), it.name) }
            // Equal lengths mean the copy has been fully written before its bytes are read.
            file?.isFile == true && file!!.length() == made!!.length()
        }
        // Marking the export as seen lets the next call wait for a different export.
        seen += made!!.name
        // The saved file must match the server's export byte for byte.
        assertArrayEquals(made!!.readBytes(), file!!.readBytes())
        return file!!
    }

    /** A drag of the finger up the list. */
    private fun drag(list: RecyclerView) {
        // All four events share one down time, so the list reads them as a single gesture.
        val start = SystemClock.uptimeMillis()
        // At x 500, y moves from 800 to 300: an upward drag of 500 px that scrolls the list toward
        // its end.
        listOf(MotionEvent.ACTION_DOWN to 800f, MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_MOVE to 300f, MotionEvent.ACTION_UP to 300f)
            .forEach { (action, y) -> list.dispatchTouchEvent(MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, 500f, y, 0)) }
        idle()
    }

    /**
     * Builds one received-benefit record: a scheme id and a named benefit.
     */
    private fun benefit(scheme: Int, id: Int, name: String) = json("scheme" to json("id" to scheme), "benefit" to json("id" to id, "name" to name))

    /** Registers a farmer in the ward, with the given record lists, through the server's tables. */
    private fun farmer(name: String, ward: Int, vararg records: Pair<String, Any?>): JsonObject =
        server.createFarmer(
            json("firstName" to name.substringBefore(' '), "lastName" to name.substringAfter(' '),
                "phoneNumber" to "9${ward}${server.farmers.rows.size.toString().padStart(5, '0')}", "ward" to json("id" to ward), *records),
            null,
        )
}
