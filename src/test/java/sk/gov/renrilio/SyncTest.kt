/*
 * Tests the offline-farmer sync from end to end. Farmers are stored as Gson JSON under the
 * "offlineFarmers" shared preference. The drawer's "Sync Offline Data" item opens SyncFragment6,
 * and its Sync button sends those farmers to the stub server, whose tables are then checked. The
 * helpers must run in order: a drawer from signIn, then keepOffline, then sync. The tests cover
 * the result message, refused farmers staying on the device, no network, a stopped server, and
 * closing the dialog during an upload.
 */
package sk.gov.renrilio

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.entities.BankDetail
import sk.gov.renrilio.entities.Block
import sk.gov.renrilio.entities.DocumentDetail
import sk.gov.renrilio.entities.FamilyDetail
import sk.gov.renrilio.entities.KeyValue
import sk.gov.renrilio.entities.Ward
import sk.gov.renrilio.entities.offline.OfflineFarmer
import sk.gov.renrilio.fragments.SyncFragment6
import stubserver.idOf
import stubserver.int
import stubserver.str
import java.io.File

/** Sync the farmers kept offline to the server. */
class SyncTest : AppTestBase() {

    @Test
    fun syncCreatesFarmersWithRecordsAndFilesAndKeepsRefusedOnes() {
        val drawer = signIn("9000000004")
        // These three bytes are later compared with the server's stored upload, which shows that
        // the file itself was sent.
        val aadhaar = File(app.filesDir, "aadhaar.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The second farmer's phone is expected to be registered on the server already, so only it
        // is refused; the first farmer carries family, bank and document records.
        keepOffline(
            farmer("Ravi Kumar", "9123456789").apply {
                getFamilyMembers()!!.add(FamilyDetail(0, null, "Mina Kumar", 2, "01-07-1992", KeyValue(1, "Spouse")))
                bankDetail = BankDetail(null, 0, "State Bank", "SBIN0000123", "1234567890", "", "Ravi Kumar")
                documentDetails.add(DocumentDetail(0, KeyValue(1, "Aadhaar Card"), aadhaar.absolutePath))
            },
            farmer("Asha Again", "9000000100"),
        )

        // The description changes after the upload finishes, so the test waits for its final text
        // instead of reading it right after the click.
        val description = sync(drawer)
        waitUntil { description.text.startsWith("Synchronization") }
        // The count of 1 is Asha Again alone; Ravi Kumar and his records must still have been
        // created.
        assertEquals(
            "Synchronization completed with 1 failed uploads. Please open app in offline mode to edit and resync.",
            description.text.toString(),
        )
        val ravi = server.farmers.all().single { it.str("phoneNumber") == "9123456789" }
        val id = ravi.int("id")
        // The ward 1112 that farmer() gives must reach the server row.
        assertEquals(1112, ravi.idOf("ward"))
        assertEquals(listOf("Mina Kumar"), server.family.where("farmerId", id).map { it.str("name") })
        assertEquals("1234567890", server.banks.where("farmerId", id).single().str("accountNo"))
        val document = server.documents.where("farmerId", id).single()
        assertEquals(1, document.idOf("document"))
        // The stored file name comes from the server's document row, not from the local path the
        // device sent.
        assertArrayEquals(aadhaar.readBytes(), File(server.dataDir, "uploads/document/${document.str("fileName")}").readBytes())
        assertTrue(server.farmers.all().none { it.str("firstName") == "Asha Again" })

        // The refused farmer stays on the device, its row showing why.
        val offline = openOffline()
        assertEquals(listOf("9000000100"), rowTexts(offline.list, R.id.phoneNumber))
        assertEquals(listOf("Phone number 9000000100 is already registered"), rowTexts(offline.list, R.id.error))
    }

    @Test
    fun syncNeedsDataNetworkAndTheServer() {
        val drawer = signIn("9000000004")
        // With nothing stored yet, Sync only shows an alert; dismissing the dialog lets the next
        // openMenu open a fresh one.
        sync(drawer)
        assertEquals("No data to sync", latestAlert())
        fragment<SyncFragment6>(drawer).dismiss()

        val kept = keepOffline(farmer("Ravi Kumar", "9123456789"))
        // With the network off, the menu item opens no SyncFragment6 at all.
        network(false)
        openMenu(drawer, "Sync Offline Data")
        assertTrue(drawer.supportFragmentManager.fragments.none { it is SyncFragment6 })

        network(true)
        // With the network on but the server stopped, the upload fails. The stored JSON must stay
        // exactly as keepOffline wrote it, and the Sync button shows again so the user can retry.
        server.stop()
        val description = sync(drawer)
        waitUntil { latestAlert() == "Upload failed. Would you like to retry?" }
        assertEquals("Unable to sync... ", description.text.toString())
        assertEquals(kept, SharedPref.getString(app, "offlineFarmers"))
        assertEquals(View.VISIBLE, fragment<SyncFragment6>(drawer).requireView().findViewById<View>(R.id.sync).visibility)
    }

    @Test
    fun oneRunAtATimeAndClosingTheDialogDuringTheUpload() {
        val drawer = signIn("9000000004")
        keepOffline(farmer("Ravi Kumar", "9123456789"))
        openMenu(drawer, "Sync Offline Data")
        val dialog = fragment<SyncFragment6>(drawer)
        val button = dialog.requireView().findViewById<View>(R.id.sync)
        button.performClick()
        // The button hides at once, so a second click can't start a second run.
        assertEquals(View.GONE, button.visibility)
        // stepUntil runs one task at a time, so the dialog closes after the progress shows but
        // before the server's reply is handled.
        stepUntil { dialog.requireView().findViewById<View>(R.id.progressParent).visibility == View.VISIBLE }
        dialog.dismiss()
        drawer.supportFragmentManager.executePendingTransactions()
        // The reply arrives after the fragment is gone, yet the farmer is still created and the
        // queue is cleared.
        waitForReplies()
        assertTrue(server.farmers.all().any { it.str("phoneNumber") == "9123456789" })
        // The synced farmer leaves the queue, so the next sync does not send it again.
        assertNull(SharedPref.getString(app, "offlineFarmers"))
    }

    /** A farmer added offline in ward 1112 (block 11). */
    private fun farmer(name: String, phone: String) =
        OfflineFarmer(firstName = name, phoneNumber = phone, block = Block(11, "North A", null), ward = Ward(1112, "North A-1 Ward 2"))

    /** Keeps the farmers on the device as OfflineActivity does; returns the stored JSON. */
    private fun keepOffline(vararg farmers: OfflineFarmer): String =
        Gson().toJson(farmers.toList()).also { SharedPref.putString(app, "offlineFarmers", it) }

    /** Drawer "Sync Offline Data", then its Sync button; returns the dialog's description line. */
    private fun sync(drawer: DrawerActivity): TextView {
        openMenu(drawer, "Sync Offline Data")
        val view = fragment<SyncFragment6>(drawer).requireView()
        view.findViewById<View>(R.id.sync).performClick()
        // idle() runs the work the click queued on the main looper before the description view is
        // returned.
        idle()
        return view.findViewById(R.id.description)
    }

    /** Runs the main looper a task at a time until [done] holds, so that no reply that came meanwhile runs too. */
    private fun stepUntil(done: () -> Boolean) {
        // After a 10-second deadline an AssertionError fails the test instead of letting it hang.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting")
            // When the looper is idle, a 20 ms sleep gives background replies time to post;
            // otherwise exactly one task runs before done is checked again.
            if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(20) else shadowOf(Looper.getMainLooper()).runOneTask()
        }
    }

    /**
     * Gives null when no dialog has shown, when the latest one is not an AlertDialog, or when it
     * has no message view.
     */
    private fun latestAlert() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
}
