/*
 * Opens a farmer through the drawer's QR scan and checks the detail tab, the dialler link, the
 * profile photo upload and organic certification against the stub server. scanFarmer stands in for
 * the camera: it grants the permission request, answers the scanner activity with a farmer code
 * and returns the FarmDetailActivity that opens. pickPhoto stands in for the gallery: it answers
 * the picker with a content Uri whose stream is an in-memory JPEG, so an upload can be compared
 * byte for byte with the file the server wrote. Some tests change server records before scanning,
 * to get a farmer without a login or one already in a group.
 */
package sk.gov.renrilio

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.fragments.FarmerDetailFragment
import sk.gov.renrilio.fragments.OrganicCertificationFragment
import stubserver.int
import stubserver.str
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

/** A farmer's detail tab and profile photo, and organic certification through a grower group. */
class FarmerDetailTest : AppTestBase() {

    @Test
    fun fieldOfficerSeesTheFarmersDetailsAndChangesThePhoto() {
        // FRM00001 is Asha's code. The header shows her first name and phone, while the detail tab
        // shows her full name.
        val detail = scanFarmer(signIn("9000000004"), "FRM00001")
        assertEquals("Asha", detail.text(R.id.farmerName))
        assertEquals("9000000100", detail.text(R.id.phoneNumber))
        val tab = fragment<FarmerDetailFragment>(detail).requireView()
        assertEquals("Asha Rai", tab.text(R.id.name))
        assertEquals("Hari Rai", tab.text(R.id.guardianName))
        assertEquals("Female", tab.text(R.id.gender))
        assertEquals("Married", tab.text(R.id.maritalStatus))
        assertEquals("FRM00001", tab.text(R.id.farmerCode))
        assertEquals("Verified", tab.text(R.id.verification))
        // Only the start of the place line is fixed; the first argument is the failure message, so
        // a mismatch prints the actual text.
        assertTrue(tab.text(R.id.place), tab.text(R.id.place).startsWith("Ward 1 Lane, "))

        detail.findViewById<View>(R.id.phoneNumber).performClick()
        // nextStartedActivity takes the dial intent from the shadow's queue. Tapping the number
        // only opens the dialler with it.
        val dial = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:9000000100", dial.dataString)

        // Storage permission is granted up front so the photo tap goes straight to the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val jpeg = pickPhoto(detail)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Image uploaded successfully" }
        // User 11 holds Asha's picture. The server names the stored file, and that file must hold
        // exactly the bytes pickPhoto produced.
        val stored = server.users[11]!!.str("profilePicture")!!
        assertArrayEquals(jpeg, File(server.dataDir, "uploads/profile-picture/$stored").readBytes())
    }

    @Test
    fun aRefusedPhotoIsReportedAndTheFirstOfSeveralPickedIsUploaded() {
        val detail = scanFarmer(signIn("9000000004"), "FRM00001")
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Only the next profile-picture request fails, and it fails with status 500.
        server.failNext("/profile-picture", 500)
        pickPhoto(detail)
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to upload images" }
        // After the failure, no user record anywhere holds a picture.
        assertTrue(server.users.all().none { it.str("profilePicture") != null })

        // Two photos chosen in the picker come back in the result's clip data.
        val second = ClipData.Item(Uri.parse("content://media/external/images/media/43"))
        // The reply has no data Uri, only clip data: the registered Uri first and an unregistered
        // one second. The upload matching jpeg shows only the first item was sent.
        val jpeg = pickPhoto(detail) { Intent().apply { clipData = ClipData.newRawUri(null, it).apply { addItem(second) } } }
        waitUntil { ShadowToast.getTextOfLatestToast() == "Image uploaded successfully" }
        assertArrayEquals(jpeg, File(server.dataDir, "uploads/profile-picture/${server.users[11]!!.str("profilePicture")}").readBytes())
    }

    @Test
    fun withoutAUserThePhotoIsOnlyPreviewedAndOnlyOrganicRolesMayCertify() {
        // Asha has no login of her own any more, and is already in a grower group.
        server.farmers[1]!!.remove("userId")
        // With userId removed, the farmer has no login; organicId 2 puts her in the group the tab
        // then names.
        server.farmers[1]!!.addProperty("organicId", 2)
        val detail = scanFarmer(signIn("9000000004"), "FRM00001")
        val tab = fragment<FarmerDetailFragment>(detail).requireView()
        assertEquals("Organic certified: South Cardamom Growers (Cardamom, South)", tab.text(R.id.organicGroup))
        // With a group already set, the certify control is hidden for this user.
        assertEquals(View.GONE, tab.findViewById<View>(R.id.certifyOrganic).visibility)

        // Storage permission refused: no picker.
        detail.findViewById<View>(R.id.profilePicParent).performClick()
        // The denial is delivered by hand to the activity's permission callback, with the request
        // code and permissions it asked for.
        val request = shadowOf(detail).lastRequestedPermission
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        // generateSequence drains every activity started for a result until the shadow returns
        // null, and none of them may be a GET_CONTENT picker.
        assertTrue(generateSequence { shadowOf(detail).nextStartedActivityForResult }.none { it.intent.action == Intent.ACTION_GET_CONTENT })

        // Permission given: the photo is picked but, with no user to hold it, not sent.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // With the permission granted, the picker does open and a photo comes back, as pickPhoto's
        // own assertions require.
        pickPhoto(detail)
        waitForReplies()
        // After the replies the latest toast still reads "Permission denied", and no user has a
        // picture, so nothing was uploaded for a farmer without a userId.
        assertEquals("Permission denied", ShadowToast.getTextOfLatestToast())
        assertTrue(server.users.all().none { it.str("profilePicture") != null })
    }

    @Test
    fun organicDataEntryCertifiesTheFarmerThroughAGrowerGroup() {
        // This user is offered certification: the group line is GONE and the certify control is
        // VISIBLE.
        val detail = scanFarmer(signIn("9000000009"), "FRM00001")
        val detailTab = fragment<FarmerDetailFragment>(detail)
        val tab = detailTab.requireView()
        assertEquals(View.GONE, tab.findViewById<View>(R.id.organicGroup).visibility)
        assertEquals(View.VISIBLE, tab.findViewById<View>(R.id.certifyOrganic).visibility)

        tab.findViewById<View>(R.id.certifyOrganic).performClick()
        idle()
        // The group dialog is a child of the detail tab fragment, so it is found through that
        // fragment's childFragmentManager.
        val dialog = detailTab.childFragmentManager.fragments.filterIsInstance<OrganicCertificationFragment>().single()
        val groups = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // The list gets its adapter only once the groups are loaded, so the test waits for it
        // before reading rows.
        waitUntil { groups.adapter != null }
        assertEquals(listOf("North Ginger Growers", "South Cardamom Growers"), rowTexts(groups, R.id.groupName))
        assertEquals(listOf("Ginger", "Cardamom"), rowTexts(groups, R.id.cropName))

        // Tapping the first row, North Ginger Growers, certifies the farmer with group id 1, as
        // the last assertion shows.
        groups.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.call).performClick()
        waitUntil { tab.findViewById<View>(R.id.organicGroup).visibility == View.VISIBLE }
        assertEquals("Farmer certified Successfully", ShadowToast.getTextOfLatestToast())
        // On success the dialog closes itself.
        assertTrue(detailTab.childFragmentManager.fragments.none { it is OrganicCertificationFragment })
        assertEquals("Organic certified: North Ginger Growers (Ginger, North)", tab.text(R.id.organicGroup))
        assertEquals(1, server.farmers[1]!!.int("organicId"))
    }

    @Test
    fun refusedCertificationKeepsTheGroupsOpen() {
        val detail = scanFarmer(signIn("9000000009"), "FRM00001")
        val detailTab = fragment<FarmerDetailFragment>(detail)
        detailTab.requireView().findViewById<View>(R.id.certifyOrganic).performClick()
        idle()
        val dialog = detailTab.childFragmentManager.fragments.filterIsInstance<OrganicCertificationFragment>().single()
        val groups = dialog.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        waitUntil { groups.adapter != null }
        // Only the next certification request fails, with status 500.
        server.failNext("farmers/organic", 500)
        rows(groups)[0].findViewById<View>(R.id.call).performClick()
        waitForReplies()
        // The dialog is still added and the success toast did not appear, so the user can pick a
        // group again.
        assertTrue(dialog.isAdded)
        assertNotEquals("Farmer certified Successfully", ShadowToast.getTextOfLatestToast())
    }

    /** Drawer "Scan QR Code": the camera permission is granted and the scanner reads the farmer's code; the farmer it finds opens. */
    private fun scanFarmer(drawer: DrawerActivity, code: String): FarmDetailActivity {
        openMenu(drawer, "Scan QR Code")
        val request = shadowOf(drawer).lastRequestedPermission
        drawer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The granted permission started the scanner for a result, and its intent is answered with
        // the code under Intents.Scan.RESULT.
        val scan = startedForResult(drawer).intent
        shadowOf(drawer).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
        val detail: FarmDetailActivity = next(drawer)
        // The new activity is laid out before it is returned, so tests can read its views right
        // away.
        layOut(detail)
        return detail
    }

    /** Taps the profile picture and picks a small JPEG from the gallery (through a content Uri, answered as [result] puts it); returns its bytes. */
    private fun pickPhoto(detail: FarmDetailActivity, result: (Uri) -> Intent = { Intent().setData(it) }): ByteArray {
        detail.findViewById<View>(R.id.profilePicParent).performClick()
        idle()
        val picker = startedForResult(detail).intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("image/*", picker.type)
        // ImageIO encodes an 8 by 8 RGB image as JPEG bytes on the JVM, with no Android bitmap
        // code involved.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/42")
        // Every open of this Uri through the content resolver gets a fresh stream over the same
        // bytes.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(jpeg) }
        // result decides how the Uri is packed in the reply; by default it is the intent's data.
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, result(uri))
        idle()
        return jpeg
    }

    /**
     * Activity and View each get a reader, because tests read text both from the hub and from a
     * tab's view.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
}
