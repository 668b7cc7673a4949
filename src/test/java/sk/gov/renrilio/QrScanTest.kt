/*
 * Drives the drawer's "Scan QR Code" entry through the camera permission request, the scanner
 * activity and its result. startScan answers the permission screen that Robolectric records as
 * started and returns whatever the drawer starts next. Each test then hands a scanner result back
 * to the drawer with receiveResult, and the drawer looks the code up and either opens the farmer
 * or shows why not. No scanner intent exists until the camera is granted, so every result is
 * delivered against an intent that startScan returned.
 */
package sk.gov.renrilio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.CustomQRcodeActivity
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.fragments.SingleFarmerFragment

/** Scan a farmer's QR code and open that farmer. */
class QrScanTest : AppTestBase() {

    @Test
    fun scannedFarmerCodeOpensThatFarmer() {
        val drawer = signIn("9000000004")
        // When permission is granted the drawer starts the scanner screen, and the non-null
        // assertion relies on that.
        val scanner = startScan(drawer, granted = true)!!
        assertEquals(CustomQRcodeActivity::class.java.name, scanner.component!!.className)
        // The scanner screen opens; the code it reads comes back to the drawer as its result.
        launch<CustomQRcodeActivity>(scanner).finish()

        // For a known code the drawer looks it up, opens the farmer's detail screen and finishes
        // itself.
        shadowOf(drawer).receiveResult(scanner, Activity.RESULT_OK, scanResult("FRM00001"))
        val detail: FarmDetailActivity = next(drawer)
        assertEquals("Asha", detail.farmerName.text.toString())
        assertEquals("9000000100", detail.phoneNumber.text.toString())
        assertEquals("FRM00001", detail.farmer!!.farmerCode)
        assertTrue(drawer.isFinishing)
    }

    @Test
    fun deniedCameraCancelledScanAndUnknownCodeOpenNoFarmer() {
        val drawer = signIn("9000000004")
        // When permission is denied no scanner intent is started, so startScan returns null.
        assertNull(startScan(drawer, granted = false))

        // A cancelled scan with no data gives a toast and never opens the farmer dialog.
        shadowOf(drawer).receiveResult(startScan(drawer, granted = true)!!, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("Result not found", ShadowToast.getTextOfLatestToast())
        assertTrue(drawer.supportFragmentManager.fragments.none { it is SingleFarmerFragment })

        // An unknown code gets an error from the lookup, shown as a toast, and nothing opens.
        shadowOf(drawer).receiveResult(startScan(drawer, granted = true)!!, Activity.RESULT_OK, scanResult("FRM99999"))
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to load data" }
        assertNull(shadowOf(drawer).nextStartedActivity)
    }

    @Test
    fun farmerDialogClosedBeforeTheLookupIsAnsweredOpensNothing() {
        val drawer = signIn("9000000004")
        shadowOf(drawer).receiveResult(startScan(drawer, granted = true)!!, Activity.RESULT_OK, scanResult("FRM00001"))
        // Runs the pending transaction so the farmer dialog is added, and the dialog is then
        // closed before any reply is handled.
        drawer.supportFragmentManager.executePendingTransactions()
        drawer.supportFragmentManager.fragments.filterIsInstance<SingleFarmerFragment>().single().dismiss()
        drawer.supportFragmentManager.executePendingTransactions()
        // The lookup's reply arrives only after the dialog is gone, and nothing may be started
        // from it.
        waitForReplies()
        assertNull(shadowOf(drawer).nextStartedActivity)
    }

    /**
     * Drawer "Scan QR Code", then the system's answer to the camera permission request; returns
     * the scanner intent started, or null when none was started.
     */
    private fun startScan(drawer: DrawerActivity, granted: Boolean): Intent? {
        openMenu(drawer, "Scan QR Code")
        val request = shadowOf(drawer).lastRequestedPermission
        // Checks that the drawer asked for the camera alone, under request code 100.
        assertEquals(100, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
        // The request starts the system's permission screen, whose answer comes back as its result.
        val permissionScreen = shadowOf(drawer).nextStartedActivity
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, permissionScreen.action)
        // Sets the shadow application's permission state to match the answer, so a later
        // permission check agrees with it.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // These extras carry the permission names and results that the framework reads to call the
        // activity's permission result callback.
        val answers = Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(answer))
        shadowOf(drawer).receiveResult(permissionScreen, Activity.RESULT_OK, answers)
        // Returns what the drawer started after the answer: the scanner intent when granted, or
        // null when nothing was started.
        return shadowOf(drawer).nextStartedActivity
    }

    /** What zxing's capture activity returns for a read code (IntentIntegrator.parseActivityResult reads these). */
    private fun scanResult(contents: String) = Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE")
}
