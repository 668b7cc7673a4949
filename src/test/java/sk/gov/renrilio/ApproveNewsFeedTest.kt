/*
 * Tests the moderation of news-feed posts. seedPosts puts posts in places of different levels on
 * the server, a user signs in, and approvals opens the approval list from the drawer. Switches,
 * reject buttons and the ApproveCommentFragment reason dialog are worked through row,
 * approveSwitch and giveReason. The outcome is read back from the posts the server stores and from
 * the public feed. Posts are found everywhere by their text, which is held in the companion's
 * constants.
 */
package sk.gov.renrilio

import android.app.Activity
import android.view.View
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.ApproveNewsFeedActivity
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.fragments.ApproveCommentFragment
import sk.gov.renrilio.fragments.ApproveNewsFeedFragment
import sk.gov.renrilio.fragments.CreateNewsFeedFragment
import sk.gov.renrilio.fragments.NewsFeedFragment
import stubserver.Place
import stubserver.arr
import stubserver.bool
import stubserver.createPost
import stubserver.employeeOfUser
import stubserver.int
import stubserver.json
import stubserver.obj
import stubserver.str

/** Officers approve, withdraw and reject the news-feed posts of their place. */
class ApproveNewsFeedTest : AppTestBase() {

    @Test
    fun blockOfficerApprovesAPostOfItsBlockAndItJoinsThePublicFeed() {
        seedPosts()
        val drawer = signIn("9000000003")
        val screen = approvals(drawer)
        // Only the two posts of block 11 are listed, in reverse order of creation; the posts of
        // block 12 and district 2 are left out.
        assertEquals(listOf(CARDAMOM, GINGER), rowTexts(screen.recyclerView, R.id.post))

        // Turning the switch on needs no reason, so the change is sent at once.
        approveSwitch(screen, GINGER).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Approval status changed" }
        assertEquals(true, post(GINGER).bool("isActive"))
        assertEquals(3, post(GINGER).obj("approvedBy")?.int("id"))

        openMenu(drawer, "View News Feed")
        val feed = fragment<NewsFeedFragment>(drawer)
        // The public feed then lists only the approved post.
        waitUntil { feed.newsFeeds.isNotEmpty() }
        assertEquals(listOf(GINGER), rowTexts(feed.recyclerView, R.id.post))
    }

    @Test
    fun withdrawingAndRejectingTakeAReasonAndRejectDropsThePost() {
        seedPosts()
        // GINGER starts as approved by user 4, so its row shows an approver to open and a checked
        // switch.
        post(GINGER).apply { addProperty("isActive", true); add("approvedBy", json("id" to 4)) }
        val drawer = signIn("9000000003")
        val screen = approvals(drawer)
        row(screen, GINGER).findViewById<View>(R.id.approver).performClick()
        val profile = next<ViewEmployeeProfileActivity>(drawer)
        // The profile opened is that of user 4's employee record, passed as the eid extra.
        assertEquals(server.employeeOfUser(4).int("id"), profile.intent.getIntExtra("eid", 0))
        val switch = approveSwitch(screen, GINGER)
        assertTrue(switch.isChecked)
        // Turning an approved post off opens the reason dialog instead of sending at once; the
        // reason goes with the change as statusComment.
        switch.performClick()
        idle()
        giveReason(drawer, "Wrong season")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Approval status changed" }
        assertEquals(false, post(GINGER).bool("isActive"))
        assertEquals("Wrong season", post(GINGER).str("statusComment"))

        row(screen, CARDAMOM).findViewById<View>(R.id.reject).performClick()
        idle()
        // Done with an empty reason is refused on the device: a toast shows, the dialog stays, and
        // the server's post is not rejected.
        reasonDialog(drawer).done.performClick()
        idle()
        assertEquals("Rejection reason cannot be empty", ShadowToast.getTextOfLatestToast())
        assertTrue(reasonDialog(drawer).isAdded)
        assertNull(post(CARDAMOM).bool("rejected"))
        giveReason(drawer, "Not about farming")
        // The rejected post leaves the list once the reply is handled, without the screen being
        // reloaded.
        waitUntil { screen.newsFeeds.size == 1 }
        assertEquals(listOf(GINGER), rowTexts(screen.recyclerView, R.id.post))
        assertEquals(listOf(true, 3, "Not about farming"), post(CARDAMOM).let { listOf(it.bool("rejected"), it.int("rejectedBy"), it.str("statusComment")) })

        // Opening the screen again loads from the server, which no longer returns the rejected
        // post.
        assertEquals(listOf(GINGER), rowTexts(approvals(drawer).recyclerView, R.id.post))
    }

    @Test
    fun headOfficeModeratesEveryPlaceAndSeesTheApproveSwitchInTheFeed() {
        seedPosts()
        // Only SOUTH is active, so the public feed shows that one post.
        post(SOUTH).addProperty("isActive", true)
        val drawer = signIn("9000000001")
        // This user sees posts of every place in both districts, in reverse order of creation.
        assertEquals(listOf(SOUTH, NORTH_B, CARDAMOM, GINGER), rowTexts(approvals(drawer).recyclerView, R.id.post))

        openMenu(drawer, "View News Feed")
        val feed = fragment<NewsFeedFragment>(drawer)
        waitUntil { feed.newsFeeds.isNotEmpty() }
        assertEquals(listOf(SOUTH), rowTexts(feed.recyclerView, R.id.post))
        // For this user the feed row also carries the approval switch, checked because the post is
        // active.
        val switch = feed.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Switch>(R.id.approveSwitch)
        assertEquals(View.VISIBLE, switch.visibility)
        assertTrue(switch.isChecked)
    }

    @Test
    fun dataEntryOperatorMayPostButNotModerate() {
        seedPosts()
        post(CARDAMOM).addProperty("isActive", true)
        val drawer = signIn("9000000005")
        // There is no approval menu row, though the feed and its create-post form are shown.
        assertFalse("Approve News Feed" in menuLabels(drawer))
        openMenu(drawer, "View News Feed")
        val feed = fragment<NewsFeedFragment>(drawer)
        // Waits until the create-post form is in the fragment tree; the test times out if it never
        // appears.
        fragment<CreateNewsFeedFragment>(drawer)
        assertEquals(listOf(CARDAMOM), rowTexts(feed.recyclerView, R.id.post))
        val row = feed.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        // The approval switch exists in the row but is GONE for this user.
        assertEquals(View.GONE, row.findViewById<View>(R.id.approveSwitch).visibility)
    }

    @Test
    fun aRefusedStatusChangeOrRejectionChangesNothing() {
        seedPosts()
        val drawer = signIn("9000000003")
        val screen = approvals(drawer)
        // failNext makes the next request to that path fail; the switch goes back to off and the
        // error toast shows.
        server.failNext("/status")
        approveSwitch(screen, GINGER).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to change approval status" }
        assertFalse(approveSwitch(screen, GINGER).isChecked)

        server.failNext("/reject")
        row(screen, CARDAMOM).findViewById<View>(R.id.reject).performClick()
        idle()
        giveReason(drawer, "Not about farming")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to reject News Feed" }
        // After a failed rejection, both posts are still listed.
        assertEquals(listOf(CARDAMOM, GINGER), rowTexts(screen.recyclerView, R.id.post))
    }

    @Test
    fun eachPageIsAskedForOnceAndTheOlderScreenOpensTheApprover() {
        // Twelve posts in GPU 111, created as Post 1 to Post 12, each with an image entry.
        for (i in 1..12) server.createPost(4, "Post $i", Place(1, 11, 111, null)).arr("postImage").add(json("fileName" to "p.jpg"))
        // Post 12 comes first in the list and gets an approver, used at the end of the test.
        post("Post 12").add("approvedBy", json("id" to 4))
        val screen = approvals(signIn("9000000003"))
        // Dragging to the end, back and to the end again before the second page arrives must not
        // ask for it twice, so exactly 12 rows result.
        dragToTheEndTwice(screen.requireActivity(), screen.recyclerView)
        assertEquals(12, screen.newsFeeds.size)

        // The same list in ApproveNewsFeedActivity, launched directly, must page the same way.
        val older = Robolectric.buildActivity(ApproveNewsFeedActivity::class.java).setup().get()
        waitUntil { older.newsFeeds.isNotEmpty() }
        dragToTheEndTwice(older, older.recyclerView)
        assertEquals(12, older.newsFeeds.size)
        // Laid out first so that row 0 has a view holder.
        rowTexts(older.recyclerView, R.id.post)
        older.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.approver).performClick()
        assertEquals(server.employeeOfUser(4).int("id"), next<ViewEmployeeProfileActivity>(older).intent.getIntExtra("eid", 0))
    }

    /** Drags the list to its end, back and to its end again before the next page has come. */
    private fun dragToTheEndTwice(activity: Activity, list: RecyclerView) {
        // Lays out the screen so the list has a height to drag within; 100000 pixels is far past
        // either end, so each drag reaches it.
        layOut(activity)
        for (dy in listOf(100000, -100000, 100000)) drag(list, dy)
        waitForReplies()
    }

    /** Posts by the field officer (GPU 111) and the farmer (ward 1111) in block 11, one in block 12 and one in district 2. */
    private fun seedPosts() {
        server.createPost(4, GINGER, Place(1, 11, 111, null))
        server.createPost(11, CARDAMOM, Place(1, 11, 111, 1111))
        server.createPost(10, NORTH_B, Place(1, 12, null, null))
        server.createPost(1, SOUTH, Place(2, 21, null, null))
    }

    /**
     * single fails if no post, or two posts, carry the text.
     */
    private fun post(text: String) = server.posts.all().single { it.str("post") == text }

    /** Taps the Approve News Feed row: the approval screen, once its first page is in. */
    private fun approvals(drawer: DrawerActivity): ApproveNewsFeedFragment {
        openMenu(drawer, "Approve News Feed")
        val screen = fragment<ApproveNewsFeedFragment>(drawer)
        // Returns only once the first page has been loaded into newsFeeds.
        waitUntil { screen.newsFeeds.isNotEmpty() }
        return screen
    }

    private fun row(screen: ApproveNewsFeedFragment, text: String): View {
        // Lays out every row so the wanted one has a view holder; a text missing from newsFeeds
        // gives index -1, a null holder and a failure at !!.
        rowTexts(screen.recyclerView, R.id.post)
        return screen.recyclerView.findViewHolderForAdapterPosition(screen.newsFeeds.indexOfFirst { it.post == text })!!.itemView
    }

    private fun approveSwitch(screen: ApproveNewsFeedFragment, text: String) = row(screen, text).findViewById<Switch>(R.id.approveSwitch)

    /**
     * single requires exactly one reason dialog to be open.
     */
    private fun reasonDialog(drawer: DrawerActivity) = drawer.supportFragmentManager.fragments.filterIsInstance<ApproveCommentFragment>().single()

    private fun giveReason(drawer: DrawerActivity, reason: String) {
        val dialog = reasonDialog(drawer)
        dialog.rejectionReason.setText(reason)
        // Done sends the reason; callers then wait on the toast or on the list.
        dialog.done.performClick()
        idle()
    }

    private companion object {
        /**
         * The post texts both create the posts and find them again, on the server and in the rows.
         */
        const val GINGER = "Ginger sowing starts Monday"
        const val CARDAMOM = "Cardamom prices are up"
        const val NORTH_B = "Rice seed at the North B office"
        const val SOUTH = "South A farmers' fair"
    }
}
