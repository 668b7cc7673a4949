/*
 * Drives the notification screen through the drawer's bell against the test server: notifications
 * are seeded per user id, a user signs in, and the tests read the badge text, the
 * "notificationCount" preference and each row's text and weight. openNotifications must run before
 * rows, because rows reads the fragment's list only after its loading spinner has gone. Marking a
 * row read is an asynchronous request, so the checks after a click first wait on the preference
 * and only then read the badge or the server's stored "hasRead" flag.
 */
package sk.gov.renrilio

import android.graphics.Typeface
import android.view.View
import android.widget.TextView
import com.evsavex.mla.util.SharedPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.fragments.NotificationFragment
import stubserver.bool
import stubserver.int
import stubserver.str

/** The signed-in user's notifications from the drawer's bell, marked read, and the badge count. */
class NotificationTest : AppTestBase() {

    /**
     * Taps the bell and lets the main looper run so the fragment is added, then waits for its
     * progress bar to be GONE, which is when the list has loaded; first throws if no
     * NotificationFragment was added.
     */
    private fun openNotifications(drawer: DrawerActivity): NotificationFragment {
        drawer.findViewById<View>(R.id.notification).performClick()
        idle()
        val fragment = drawer.supportFragmentManager.fragments.first { it is NotificationFragment } as NotificationFragment
        waitUntil { fragment.progressBar.visibility == View.GONE }
        return fragment
    }

    private fun rows(fragment: NotificationFragment): List<View> {
        val list = fragment.recyclerView
        // A RecyclerView binds no rows until it is measured and laid out; the 4000-pixel height
        // leaves room for every row, so each adapter position has a view holder and the non-null
        // assertion holds.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 4000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(row: View) = row.findViewById<TextView>(R.id.text)

    /** Unread rows are bold. */
    private fun bold(row: View) = (text(row).typeface?.style ?: 0) and Typeface.BOLD != 0

    private fun badge(drawer: DrawerActivity) = drawer.findViewById<TextView>(R.id.cart_badge).text.toString()

    @Test
    fun listsTheUsersNotificationsAndMarksOneRead() {
        // There are two notifications for user 4 and one for user 5; only user 4's count toward
        // the badge, so after sign-in it reads "2".
        server.notify(4, "Your post has been approved")
        server.notify(4, "New message from Suresh")
        server.notify(5, "Not for the field officer")
        val drawer = signIn("9000000004")
        assertEquals("2", badge(drawer))

        val fragment = openNotifications(drawer)
        val rows = rows(fragment)
        // Rows list the newest first, so the second notification made is row 0.
        assertEquals(listOf("New message from Suresh", "Your post has been approved"), rows.map { text(it).text.toString() })
        assertTrue(bold(rows[0]))

        rows[0].performClick()
        // The mark is asynchronous: the preference dropping from 2 to 1 shows the reply was
        // handled, and only then is the badge read.
        waitUntil { SharedPref.getInt(app, "notificationCount") == 1 }
        assertEquals("1", badge(drawer))
        assertTrue(server.notifications.all().first { it.str("text") == "New message from Suresh" }.bool("hasRead")!!)
        assertFalse(server.notifications.all().first { it.str("text") == "Your post has been approved" }.bool("hasRead")!!)
        // Rows are bound again so that the row's weight reflects the read state rather than a
        // stale view.
        assertFalse(bold(rows(fragment)[0]))
    }

    @Test
    fun openingUpdatesTheCountAndARefusedMarkLeavesIt() {
        server.notify(4, "Your post has been approved")
        val drawer = signIn("9000000004")
        assertEquals(1, SharedPref.getInt(app, "notificationCount"))

        // One more arrived after login: opening the list brings the badge up to date.
        server.notify(4, "Your post has been rejected: blurry")
        val fragment = openNotifications(drawer)
        assertEquals(2, SharedPref.getInt(app, "notificationCount"))
        assertEquals("2", badge(drawer))

        // The server no longer has it: the mark is refused and nothing changes.
        val gone = server.notifications.all().first { it.str("text") == "Your post has been rejected: blurry" }
        // Row 0 is this newest notification, so deleting it on the server makes its mark request
        // fail; the count stays 2 and the row stays bold.
        server.notifications.delete(gone.int("id")!!)
        rows(fragment)[0].performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to mark as read" }
        assertEquals(2, SharedPref.getInt(app, "notificationCount"))
        assertTrue(bold(rows(fragment)[0]))
    }
}
