/*
 * Checks the ProfileFragment that the drawer hosts as its header. After sign-in the header looks
 * up the user and shows the picture area, name and role, and a tap opens either the employee's
 * profile or the farmer's farm. The last two tests break the session by overwriting the saved
 * "token" preference, or stop the server. They show that a refused lookup sends the user to login
 * and a failed one stops the spinner, and that a reply arriving after the drawer is destroyed does
 * not disturb the next screen.
 */
package sk.gov.renrilio

import android.view.View
import com.google.gson.Gson
import com.evsavex.mla.util.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.entities.Farmer
import sk.gov.renrilio.fragments.ProfileFragment
import stubserver.assign
import stubserver.json
import stubserver.registerEmployee

/** The signed-in user's profile header at the top of the drawer panel. */
class ProfileHeaderTest : AppTestBase() {

    @Test
    fun fieldOfficersHeaderShowsItsNameAndRoleAndOpensItsProfile() {
        // a new employee: user 12, employee 11
        server.registerEmployee(
            json("name" to "Karma Tamang", "phoneNumber" to "9000000021", "designation" to json("id" to 1, "name" to "Agriculture Officer"),
                "placeOfPosting" to 3, "gpu" to json("id" to 112)),
        )
        // Gives the new employee the field officer role, which the header shows as "Field
        // Officer".
        server.assign(server.employees.all().last(), "ROLE_FIELD_OFFICER", null)
        val drawer = signIn("9000000021")
        val header = header(drawer)
        // The picture area becomes visible only once the lookup has answered, so the name and role
        // are read after that.
        waitUntil { header.profilePicParent.visibility == View.VISIBLE }
        assertEquals("Karma Tamang", header.name.text.toString())
        assertEquals("Field Officer", header.role.text.toString())

        header.requireView().performClick()
        val profile = shadowOf(drawer).nextStartedActivity
        assertEquals(ViewEmployeeProfileActivity::class.java.name, profile.component!!.className)
        // The profile is opened by the user id, 12, not by the employee id, 11.
        assertEquals(12, profile.getIntExtra("uid", 0))
    }

    @Test
    fun farmersHeaderShowsItsNameAndRoleAndOpensItsFarm() {
        val drawer = signIn("9000000100")
        val header = header(drawer)
        waitUntil { header.profilePicParent.visibility == View.VISIBLE }
        assertEquals("Asha", header.name.text.toString())
        assertEquals("Farmer", header.role.text.toString())

        header.requireView().performClick()
        val farm = shadowOf(drawer).nextStartedActivity
        assertEquals(FarmDetailActivity::class.java.name, farm.component!!.className)
        // The farmer is passed as JSON in the "farmer" extra and parsed here to check its phone
        // number.
        assertEquals("9000000100", Gson().fromJson(farm.getStringExtra("farmer"), Farmer::class.java).phoneNumber)
    }

    @Test
    fun aSessionTheServerNoLongerKnowsSendsTheUserToLogIn() {
        signIn("9000000002")
        // Replacing the stored token makes the lookup from a newly built drawer be refused.
        SharedPref.putString(app, "token", "no-longer-valid")
        val drawer = Robolectric.buildActivity(DrawerActivity::class.java).setup().get()
        waitUntil { shadowOf(drawer).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(drawer).nextStartedActivity.component!!.className)
        // The header never shows its picture area for a refused session.
        assertEquals(View.GONE, header(drawer).profilePicParent.visibility)
    }

    @Test
    fun aLookupThatFailsStopsTheSpinnerAndOneForAClosedScreenIsDropped() {
        signIn("9000000002")
        // The screen closes before the server refuses the session.
        SharedPref.putString(app, "token", "no-longer-valid")
        // This drawer is taken through its whole lifecycle to destroy before any reply comes;
        // waitForReplies then delivers the refusal to a screen that is gone.
        Robolectric.buildActivity(DrawerActivity::class.java).create().start().resume().pause().stop().destroy()
        waitForReplies()

        // With the server stopped, the next lookup fails outright instead of being refused.
        server.stop()
        val drawer = Robolectric.buildActivity(DrawerActivity::class.java).setup().get()
        // showedToast matches any toast shown so far, not only the latest one.
        waitUntil { ShadowToast.showedToast("Unable to fetch employee, server error") }
        assertEquals(View.GONE, header(drawer).progressBar.visibility)
    }

    private fun header(drawer: DrawerActivity) = drawer.supportFragmentManager.findFragmentById(R.id.profileFragment) as ProfileFragment
}
