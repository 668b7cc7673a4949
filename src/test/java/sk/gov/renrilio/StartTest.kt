/*
 * Tests the app's start under Robolectric: the splash screen loads the configuration from the test
 * server and caches its lists in SharedPref, and the privacy policy must be accepted to reach
 * login. It also covers the offline, server-error and newer-version branches of the splash, and
 * the policy opened from the drawer's home list. Each test builds an activity, runs the main
 * looper through idle or waitUntil, and then checks fragments, toasts, dialogs and started
 * activities through Robolectric shadows.
 */
package sk.gov.renrilio

import android.Manifest
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.TextView
import com.evsavex.mla.util.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.SplashScreenActivity
import sk.gov.renrilio.fragments.AppUpdateFragment
import sk.gov.renrilio.fragments.HomeFragment
import sk.gov.renrilio.fragments.PrivacyPolicyFragment

/** The start (configuration, privacy policy, login) and the privacy policy from the drawer. */
class StartTest : AppTestBase() {

    /**
     * Returns the policy from the drawer's top-level fragments, or null once it has closed.
     */
    private fun drawerPolicy(drawer: DrawerActivity) =
        drawer.supportFragmentManager.fragments.firstOrNull { it is PrivacyPolicyFragment } as PrivacyPolicyFragment?

    @Test
    fun splashCachesTheConfigurationAndThePolicyLeadsToLogin() {
        val splash = startApp()
        // With the configuration loaded, offline mode stays off.
        assertFalse(Constants.OFFLINE_MODE)
        assertTrue(SharedPref.getString(app, "crops")!!.contains("Ginger"))
        assertTrue(SharedPref.getString(app, "genders")!!.contains("Female"))

        // The policy can't be dismissed on the splash; accepting it is the way to login.
        val policy = policy(splash)!!
        assertFalse(policy.isCancelable)
        val accept = policy.requireView().findViewById<Button>(R.id.accept)
        assertEquals("Accept", accept.text.toString())
        accept.performClick()
        // Accepting the policy starts login and finishes the splash.
        next<LoginActivity>(splash)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun offlineWithNothingCachedTheSplashOnlyOffersExit() {
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("A working internet connection is required for first time launch!!!", shadowOf(dialog).message.toString())
        assertTrue(Constants.OFFLINE_MODE)
        assertNull(policy(splash))
        // With no cached configuration, nothing is started after the dialog.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun aNewerAppVersionShowsTheUpdateDialogInsteadOfThePolicy() {
        // The server now reports a version number above the running app's.
        server.config.addProperty("appVersion", 15)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        waitUntil { splash.supportFragmentManager.fragments.any { it is AppUpdateFragment } }
        assertNull(policy(splash))
        // The update asks for storage access first; login is not reached.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).nextStartedActivity.action)
        // The permission request was the only activity started, so login is never reached.
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun aServerErrorOnTheSplashOffersExit() {
        server.failNext("api/configuration")
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message.toString() } == "Unable to load configurations!!!" }
        // A failed configuration load shows no policy.
        assertNull(policy(splash))
    }

    @Test
    fun aFailedUpdateDownloadClosesTheUpdateDialog() {
        server.config.addProperty("appVersion", 15)
        // With the permission granted, the update goes straight to its download.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // The stand-in has no update to serve (404).
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to save apk file" }
        idle()
        // The update dialog is dismissed after the failure.
        assertTrue(splash.supportFragmentManager.fragments.none { it is AppUpdateFragment })
    }

    @Test
    fun privacyPolicyFromTheDrawerOnlyCloses() {
        val drawer = signIn("9000000004")
        val home = drawer.supportFragmentManager.findFragmentById(R.id.homeFragment) as HomeFragment
        // A 4000 px tall layout creates a view holder for every row, since
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        home.recyclerView.measure(0, 0)
        home.recyclerView.layout(0, 0, 1000, 4000)
        val rows = (0 until home.recyclerView.adapter!!.itemCount).map { home.recyclerView.findViewHolderForAdapterPosition(it)!!.itemView }
        rows.first { it.findViewById<TextView>(R.id.title).text == "Privacy Policy" }.performClick()
        idle()

        val policy = drawerPolicy(drawer)!!
        // Opened from the drawer, the policy can be dismissed, and its button reads Close instead
        // of Accept.
        assertTrue(policy.isCancelable)
        val close = policy.requireView().findViewById<Button>(R.id.accept)
        assertEquals("Close", close.text.toString())
        close.performClick()
        idle()
        // Closing only dismisses the policy; the drawer stays open and starts no other activity.
        assertNull(drawerPolicy(drawer))
        assertFalse(drawer.isFinishing)
        assertNull(shadowOf(drawer).nextStartedActivity)
    }
}
