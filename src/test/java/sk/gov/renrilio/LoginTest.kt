/*
 * Drives the login screens against a stub server and checks what they store in SharedPref and
 * which screen comes next. Each test types a phone number, reads the OTP the stub recorded in
 * server.sentOtps, and types it back. It then inspects the uid, role, token and assignedPlace
 * keys, the drawer's menu rows and the fragment in its frame. Auto-login depends on a stored
 * nonzero uid, so tests that switch users, or want the form to stay, reset uid to 0 first. Replies
 * arrive asynchronously, so toasts and visibility are polled with waitUntil.
 */
package sk.gov.renrilio

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.HomeActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.LoginActivity2Backup
import sk.gov.renrilio.entities.AssignedPlace2
import sk.gov.renrilio.fragments.HomeFragment
import sk.gov.renrilio.fragments.NewsFeedFragment
import sk.gov.renrilio.fragments.dashboard.DashboardHostFragment

/** OTP login with the redirect by role and auto-login, and logout. */
class LoginTest : AppTestBase() {

    /**
     * setup creates, starts and resumes the activity, so whatever it does at start, such as an
     * auto-login, has begun before the caller looks at it.
     */
    private fun openLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Types the phone and taps "Generate OTP". */
    private fun requestOtp(login: LoginActivity, phone: String) {
        login.findViewById<EditText>(R.id.phoneNumber).setText(phone)
        // enterOtp taps this same button, so the screen's state decides whether a tap requests an
        // OTP or verifies one.
        login.findViewById<View>(R.id.submit).performClick()
    }

    private fun enterOtp(login: LoginActivity, otp: String) {
        login.findViewById<EditText>(R.id.password).setText(otp)
        login.findViewById<View>(R.id.submit).performClick()
    }

    /**
     * The tests take a visible OTP layout as the sign that the server accepted the number and sent
     * an OTP.
     */
    private fun otpShown(login: LoginActivity) = login.findViewById<View>(R.id.otp_layout).visibility == View.VISIBLE

    /**
     * Parses the JSON stored at login under "assignedPlace" back into an AssignedPlace2.
     */
    private fun assignedPlace() = Gson().fromJson(SharedPref.getString(app, "assignedPlace"), AssignedPlace2::class.java)

    /** The drawer's menu rows (HomeFragment's list) by their labels. */
    private fun menuRows(drawer: DrawerActivity): Map<String, View> {
        val list = (drawer.supportFragmentManager.findFragmentById(R.id.homeFragment) as HomeFragment).recyclerView
        // A RecyclerView creates view holders only for rows it has laid out. Laying the list out
        // in a 1000 by 4000 area, tall enough for the menu, lets findViewHolderForAdapterPosition
        // return every row; a null there would make the !! below throw.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        // Keys are the row titles, so if two rows had the same title only the last would be kept.
        return (0 until list.adapter!!.itemCount).associate { i ->
            val row = list.findViewHolderForAdapterPosition(i)!!.itemView
            row.findViewById<TextView>(R.id.title).text.toString() to row
        }
    }

    /** Signs in as another user: the stored one would be logged in again otherwise. */
    private fun signInAfterLogout(phone: String): DrawerActivity {
        SharedPref.putInt(app, "uid", 0)
        return signIn(phone)
    }

    @Test
    fun fieldOfficerLogsInWithOtpAndIsLoggedInAgainAtNextLaunch() {
        startApp()
        val login = openLogin()
        requestOtp(login, "9000000004")
        // The OTP request is answered asynchronously, and the OTP layout appears once the reply is
        // in.
        waitUntil { otpShown(login) }
        assertEquals("Verify OTP", login.findViewById<TextView>(R.id.btn_text).text.toString())

        // The stub records each OTP it sends by phone number, so the test can type the right code.
        enterOtp(login, server.sentOtps["9000000004"]!!)
        val drawer: DrawerActivity = next(login)
        assertTrue(login.isFinishing)
        // Uid 4 is this field officer. The role and an assigned place with the single GPU 111 are
        // stored along with the uid.
        assertEquals(4, SharedPref.getInt(app, "uid"))
        assertEquals("ROLE_FIELD_OFFICER", SharedPref.getString(app, "role"))
        assertEquals(listOf(111), assignedPlace().gpus!!.map { it.id })
        assertTrue("Add Farmer" in menuRows(drawer))

        // The next launch goes straight to the drawer with the stored user, without a new OTP.
        server.sentOtps.clear()
        val again = openLogin()
        next<DrawerActivity>(again)
        assertTrue(again.isFinishing)
        assertTrue(server.sentOtps.isEmpty())
    }

    @Test
    fun eachRoleGetsItsOwnMenuFirstScreenAndPlace() {
        // The farmer, uid 11, gets a reader's menu and starts on the news feed. Its ward and its
        // officers' list are stored at login.
        val farmer = signIn("9000000100")
        val farmerMenu = menuRows(farmer).keys
        assertTrue("Contact Officers" in farmerMenu && "View News Feed" in farmerMenu && "Logout" in farmerMenu)
        assertFalse("View Dashboard" in farmerMenu || "Add Farmer" in farmerMenu || "View Report" in farmerMenu)
        assertTrue(farmer.supportFragmentManager.findFragmentById(R.id.frame) is NewsFeedFragment)
        assertTrue(SharedPref.getString(app, "ward")!!.contains("1111"))
        assertTrue(SharedPref.getString(app, "officers")!!.contains("9000000004"))

        // Staff roles start on the dashboard; the field officer's menu adds farmer and employee
        // rows.
        val officer = signInAfterLogout("9000000004")
        val officerMenu = menuRows(officer).keys
        assertTrue("View Dashboard" in officerMenu && "Add Farmer" in officerMenu && "View Employees" in officerMenu)
        assertFalse("Contact Officers" in officerMenu)
        assertTrue(officer.supportFragmentManager.findFragmentById(R.id.frame) is DashboardHostFragment)

        val admin = signInAfterLogout("9000000001")
        val adminMenu = menuRows(admin).keys
        assertTrue("View Employees" in adminMenu && "Approve News Feed" in adminMenu && "Sync Offline Data" in adminMenu)
        assertFalse("Add Farmer" in adminMenu || "Contact Officers" in adminMenu)
        assertTrue(admin.supportFragmentManager.findFragmentById(R.id.frame) is DashboardHostFragment)
        // The admin's assigned place is flagged as the head office.
        assertEquals(true, assignedPlace().isHeadOffice)
    }

    @Test
    fun loginRefusesShortPhoneUnknownPhoneAndWrongOtp() {
        startApp()
        val login = openLogin()
        // Nine digits are refused on the phone before any request is made, so no OTP is recorded.
        requestOtp(login, "900000000")
        idle()
        assertEquals("Phone Number Cannot Be Less Than 10 Digit", ShadowToast.getTextOfLatestToast())
        assertTrue(server.sentOtps.isEmpty())

        // Ten digits, but not a stub user: the server refuses it, the toast contains "not
        // registered", and the OTP field stays hidden.
        requestOtp(login, "9999999999")
        waitUntil { ShadowToast.getTextOfLatestToast()?.contains("not registered") == true }
        assertFalse(otpShown(login))

        requestOtp(login, "9000000004")
        waitUntil { otpShown(login) }
        val right = server.sentOtps["9000000004"]!!
        // Picks a code certain to differ from the sent one: "111111" if the sent code is "000000",
        // otherwise "000000".
        enterOtp(login, if (right == "000000") "111111" else "000000")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Incorrect OTP... Unable to Log In" }
        // A wrong OTP starts no activity and leaves uid at 0.
        assertNull(shadowOf(login).nextStartedActivity)
        assertEquals(0, SharedPref.getInt(app, "uid"))
    }

    @Test
    fun serverErrorsDuringLoginKeepTheLoginForm() {
        startApp()
        val login = openLogin()
        requestOtp(login, "9000000004")
        waitUntil { otpShown(login) }
        // The stub fails the login call, so verifying the OTP gets an error reply, and neither the
        // token nor the phone number may be stored.
        server.failNext("api/login")
        enterOtp(login, server.sentOtps["9000000004"]!!)
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Error") == true }
        assertNull(SharedPref.getString(app, "token"))
        assertNull(SharedPref.getString(app, "phoneNumber"))

        // The login goes through, but the place (staff) or the officers (farmer) come back with an error.
        for ((phone, path) in listOf("9000000004" to "assigned-place", "9000000100" to "officers")) {
            // Resetting uid before each round keeps the previous phone's auto-login from bypassing
            // the form.
            SharedPref.putInt(app, "uid", 0)
            val again = openLogin()
            requestOtp(again, phone)
            waitUntil { otpShown(again) }
            // The OTP login itself succeeds; only the follow-up request for the staff member's
            // place or the farmer's officers fails. The screen must then start nothing and stay
            // open.
            server.failNext(path)
            enterOtp(again, server.sentOtps[phone]!!)
            waitForReplies()
            assertNull(phone, shadowOf(again).nextStartedActivity)
            assertFalse(phone, again.isFinishing)
        }
    }

    @Test
    fun olderLoginScreenReportsARefusedOtpAndStaysOnErrors() {
        startApp()
        // The older screen is driven through its views directly, because the helpers above take a
        // LoginActivity.
        val older = Robolectric.buildActivity(LoginActivity2Backup::class.java).setup().get()
        older.findViewById<EditText>(R.id.phoneNumber).setText("9999999999")
        older.findViewById<View>(R.id.submit).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to generate OTP" }
        assertFalse(older.findViewById<View>(R.id.otp_layout).visibility == View.VISIBLE)

        // Its auto-login after an expired token, with an error for the place or the officers.
        for ((phone, path) in listOf("9000000004" to "assigned-place", "9000000100" to "officers")) {
            signInAfterLogout(phone)
            server.failNext(path)
            // The isTokenExpired extra makes the older screen run its auto-login for the stored
            // user. With the place or officers request failing, it must start no next activity.
            val again = Robolectric.buildActivity(LoginActivity2Backup::class.java, Intent().putExtra("isTokenExpired", true)).setup().get()
            waitForReplies()
            assertNull(phone, shadowOf(again).nextStartedActivity)
        }
    }

    @Test
    fun olderHomeGridKeepsItsTwoDividersOverResumes() {
        // Pausing and resuming runs onResume a second time, and the decoration count must still be
        // 2 afterwards.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().pause().resume().get()
        assertEquals(2, home.recyclerView.itemDecorationCount)
    }

    @Test
    fun logoutFromTheDrawerClearsTheUserAndReturnsToLogin() {
        val drawer = signIn("9000000004")
        // Logout asks for confirmation first; tapping the dialog's positive button carries it out.
        menuRows(drawer)["Logout"]!!.performClick()
        idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertEquals(LoginActivity::class.java.name, shadowOf(drawer).nextStartedActivity.component!!.className)
        assertTrue(drawer.isFinishing)
        // Logging out resets uid to 0 and removes the stored place. With uid back at 0, the next
        // LoginActivity stays on the form.
        assertEquals(0, SharedPref.getInt(app, "uid"))
        assertNull(SharedPref.getString(app, "assignedPlace"))
        // The login screen now waits for a phone number instead of redirecting.
        val login = openLogin()
        idle()
        assertNull(shadowOf(login).nextStartedActivity)
        assertFalse(login.isFinishing)
    }

    @Test
    fun autoLoginWithATokenTheServerRefusesDoesNotRedirect() {
        for (phone in listOf("9000000004", "9000000100")) {
            signInAfterLogout(phone)
            // The stub refuses this token, so the auto-login started by openLogin gets a refusal
            // instead of the user's data.
            SharedPref.putString(app, "token", "expired-token")

            val login = openLogin()
            waitForReplies()
            // The refusal is remembered in isTokenExpired, and no screen is started.
            assertTrue(phone, SharedPref.getBoolean(app, "isTokenExpired"))
            assertNull(phone, shadowOf(login).nextStartedActivity)

            // At the next launch the stored user is not used: the login form waits for an OTP login.
            val again = openLogin()
            idle()
            assertNull(phone, shadowOf(again).nextStartedActivity)
            assertFalse(again.isFinishing)
        }
    }
}
