/*
 * Tests reading the news feed against posts seeded in the stub server: paging, likes, comments,
 * the likes and comments dialogs, and the screens opened from a row. post() saves an approved post
 * whose defaults (no images, likes or comments) the extra pairs replace. It returns the stored
 * JSON, so tests read that object again to check the server's side. row() and posts() call
 * rowTexts on the list before reading holders, and feed() waits for the first page before anything
 * is read.
 */
package sk.gov.renrilio

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.NewsFeedActivity
import sk.gov.renrilio.activities.PhotoGalleryActivity
import sk.gov.renrilio.activities.VideoPlayerActivity
import sk.gov.renrilio.activities.ViewEmployeeProfileActivity
import sk.gov.renrilio.fragments.CommentsFragment
import sk.gov.renrilio.fragments.LikesFragment
import sk.gov.renrilio.fragments.NewsFeedFragment
import stubserver.arr
import stubserver.int
import stubserver.json
import stubserver.objects
import stubserver.str

/** The news feed read page by page, likes, comments, who liked, photos, video and the author's profile. */
class NewsFeedTest : AppTestBase() {

    @Test
    fun readsTheFeedPageByPageUntilAnEmptyPage() {
        // Twelve approved posts; the feed shows the newest first, ten to a page.
        for (i in 1..12) post(4, "Post $i", "postImage" to listOf(json("fileName" to "p$i.jpg")))
        // This post is not active, so it is never listed; the pages below hold only the twelve
        // approved posts.
        post(4, "Awaiting approval", "isActive" to false)
        val drawer = signIn("9000000004")
        openMenu(drawer, "View News Feed")
        val feed = feed(drawer)
        // Page 1 holds ten posts, from Post 12 down to Post 3.
        assertEquals((12 downTo 3).map { "Post $it" }, posts(feed))

        scrollToBottom(drawer, feed)
        // Page 2 adds the two that are left, Post 2 and Post 1, bringing the list to 12.
        waitUntil { feed.newsFeeds.size == 12 }
        assertEquals((12 downTo 1).map { "Post $it" }, posts(feed))

        // Page 3 is empty: the list stays as it is, with no error.
        scrollToBottom(drawer, feed)
        waitForReplies()
        assertEquals((12 downTo 1).map { "Post $it" }, posts(feed))
        assertEquals(View.GONE, feed.error.visibility)
    }

    @Test
    fun likesAndUnlikesAPostAndListsWhoLikedIt() {
        // Liked by users 4 and 5; the farmer, uid 11, has not liked it.
        val post = post(4, "Ginger prices are up", "likedBy" to listOf(4, 5))
        val feed = feed(signIn("9000000100"))
        val like = { row(feed, 0).findViewById<TextView>(R.id.like) }
        val count = { row(feed, 0).findViewById<TextView>(R.id.likeCount) }
        // The like button shows the count as its text.
        assertEquals("2", like().text.toString())
        assertEquals("2 likes", count().text.toString())
        assertFalse(liked(like()))

        count().performClick()
        idle()
        val likes = feed.childFragmentManager.fragments.filterIsInstance<LikesFragment>().single()
        // The likes dialog lists the likers' names in likedBy order.
        assertEquals(listOf("Farida Field", "Deepak Entry"), rowTexts(likes.requireView().findViewById(R.id.recyclerView)))
        likes.dismiss()

        // The count and colour change at once on tap. The stub's likedBy list is checked
        // afterwards, because the request completes asynchronously.
        like().performClick()
        assertEquals("3", like().text.toString())
        assertEquals("3 Likes", count().text.toString())
        assertTrue(liked(like()))
        waitUntil { 11 in likers(post) }

        like().performClick()
        assertEquals("2", like().text.toString())
        assertFalse(liked(like()))
        waitUntil { 11 !in likers(post) }
        // Unliking removes only the farmer's id, leaving the original two ids in order.
        assertEquals(listOf(4, 5), likers(post))
    }

    @Test
    fun likesShowAfterAutoLoginAndSurviveTheNextPage() {
        val image = "postImage" to listOf(json("fileName" to "p.jpg"))
        for (i in 1..9) post(4, "Post $i", image)
        // Eleven posts, so page 1 holds the ten newest and Post 1 arrives on page 2. "Liked
        // before" is the newest and is already liked by the farmer.
        val unliked = post(4, "Not liked yet", image, "likedBy" to listOf(5))
        post(4, "Liked before", image, "likedBy" to listOf(11))
        signIn("9000000100")
        // The app is started again: the stored user is logged in without an OTP.
        Constants.UID = null
        Constants.SELECTED_ROLE = null
        val feed = feed(next(Robolectric.buildActivity(LoginActivity::class.java).setup().get()))
        assertTrue(liked(row(feed, 0).findViewById(R.id.like)))
        assertEquals("1", row(feed, 0).findViewById<TextView>(R.id.like).text.toString())
        // Row 1 is liked by user 5 only, so it shows 1 and is not red.
        assertFalse(liked(row(feed, 1).findViewById(R.id.like)))
        assertEquals("1", row(feed, 1).findViewById<TextView>(R.id.like).text.toString())

        // Liking row 1 and then loading page 2 must keep both likes: row 0 at 1 and row 1 now at
        // 2.
        row(feed, 1).findViewById<View>(R.id.like).performClick()
        waitUntil { 11 in likers(unliked) }
        scrollToBottom(feed.requireActivity() as DrawerActivity, feed)
        waitUntil { feed.newsFeeds.size == 11 }
        for (i in 0..1) {
            val like = row(feed, i).findViewById<TextView>(R.id.like)
            assertTrue(liked(like))
            assertEquals(listOf("1", "2")[i], like.text.toString())
        }
    }

    @Test
    fun commentsOnAPostAndLikesAComment() {
        val post = post(4, "Spray before the rain?")
        // Adds an existing comment by user 4 directly to the stored post.
        post.arr("comment").add(json("id" to 500, "commentText" to "Use neem oil", "user" to server.users[4], "likes" to emptyList<Any>()))
        val feed = feed(signIn("9000000100"))
        assertEquals("1", row(feed, 0).findViewById<TextView>(R.id.comment).text.toString())

        row(feed, 0).findViewById<View>(R.id.comment).performClick()
        idle()
        val comments = feed.childFragmentManager.fragments.filterIsInstance<CommentsFragment>().single()
        val view = comments.requireView()
        val list = view.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(listOf("Use neem oil"), rowTexts(list, R.id.comment))

        // An empty comment is refused on the phone.
        view.findViewById<EditText>(R.id.commentText).setText("  ")
        view.findViewById<View>(R.id.send).performClick()
        waitForReplies()
        assertEquals("Write a comment", view.findViewById<EditText>(R.id.commentText).error.toString())
        // The blank comment gets a field error, and nothing is added on the stub.
        assertEquals(1, post.arr("comment").size())

        view.findViewById<EditText>(R.id.commentText).setText("Thanks, I will")
        view.findViewById<View>(R.id.send).performClick()
        waitUntil { rowTexts(list, R.id.comment).size == 2 }
        assertEquals(listOf("Use neem oil", "Thanks, I will"), rowTexts(list, R.id.comment))
        // The new comment appears under the farmer's own name.
        assertEquals(listOf("Farida Field", "Asha"), rowTexts(list, R.id.name))
        val added = post.arr("comment").objects().last()
        assertEquals("Thanks, I will", added.str("commentText"))
        assertEquals(11, added.getAsJsonObject("user").int("id"))
        // The feed reloads from page 1 and shows the new count.
        waitUntil { feed.newsFeeds.size == 1 && row(feed, 0).findViewById<TextView>(R.id.comment).text.toString() == "2" }

        // Liking the first comment: the stub records one like by uid 11, and the counts read 1 for
        // that comment and 0 for the new one.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.likeButton).performClick()
        waitUntil { post.arr("comment").objects().first().arr("likes").size() == 1 }
        waitForReplies()
        assertEquals(11, post.arr("comment").objects().first().arr("likes").objects().single().getAsJsonObject("user").int("id"))
        assertEquals(listOf("1", "0"), rowTexts(list, R.id.likesCount))
    }

    @Test
    fun opensThePhotosTheVideoAndTheAuthorsProfile() {
        // A video post by user 4, then a three-image post by the farmer, uid 11, which comes first
        // in the feed.
        val video = post(4, "Harvest day", "video" to "harvest.mp4")
        val photos = post(11, "My ginger field", "postImage" to listOf("a.jpg", "b.jpg", "c.jpg").map { json("fileName" to it) })
        val drawer = signIn("9000000002")
        openMenu(drawer, "View News Feed")
        val feed = feed(drawer)
        assertEquals(listOf("My ginger field", "Harvest day"), posts(feed))
        // The first image is shown, and the label counts the other two.
        assertEquals("+ 2 More Images", row(feed, 0).findViewById<TextView>(R.id.imageLabel).text.toString())
        assertEquals(View.VISIBLE, row(feed, 1).findViewById<View>(R.id.play).visibility)

        row(feed, 0).performClick()
        val gallery: PhotoGalleryActivity = next(drawer)
        // Tapping the image post opens the gallery with all three images.
        assertEquals(3, gallery.list.adapter!!.itemCount)

        row(feed, 1).performClick()
        val player = shadowOf(drawer).nextStartedActivity
        assertEquals(VideoPlayerActivity::class.java.name, player.component!!.className)
        // Tapping the video post starts the player with the uploaded video's URL.
        assertTrue(player.getStringExtra("videoUrl")!!.endsWith("/uploads/posts/videos/harvest.mp4"))

        row(feed, 0).findViewById<View>(R.id.share).performClick()
        val share = shadowOf(drawer).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        // Sharing sends text that ends with the post's web path and id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/view/newsfeed/web/${photos.int("id")}"))

        // The authors: a farmer's farm details, an officer's employee profile.
        row(feed, 0).findViewById<View>(R.id.header).performClick()
        val farmer: FarmDetailActivity = next(drawer)
        assertEquals("Asha", farmer.findViewById<TextView>(R.id.farmerName).text.toString())
        // A farmer author opens the farm details, farmer record 1 for uid 11; a staff author opens
        // the employee profile with that author's uid.
        assertEquals(1, farmer.farmer!!.id)
        row(feed, 1).findViewById<View>(R.id.header).performClick()
        val officer: ViewEmployeeProfileActivity = next(drawer)
        waitUntil { officer.findViewById<TextView>(R.id.name).text.toString() == "Farida Field" }
        assertEquals(video.int("userId"), officer.intent.getIntExtra("uid", 0))
    }

    @Test
    fun eachPageIsAskedForOnceAlsoOnTheOlderFeedScreen() {
        for (i in 1..12) post(4, "Post $i", "postImage" to listOf(json("fileName" to "p$i.jpg")))
        val drawer = signIn("9000000004")
        openMenu(drawer, "View News Feed")
        val feed = feed(drawer)
        // Two quick top-to-bottom scrolls: if a page were requested twice, posts would repeat and
        // the list below would differ.
        repeat(2) { feed.nestedScrollView.scrollTo(0, 0); feed.nestedScrollView.scrollTo(0, Int.MAX_VALUE) }
        waitForReplies()
        assertEquals((12 downTo 1).map { "Post $it" }, posts(feed))

        val older = Robolectric.buildActivity(NewsFeedActivity::class.java).setup().get()
        waitUntil { older.newsFeeds.isNotEmpty() }
        layOut(older)
        // Drags down, up and down again on the older screen's list, whose posts must also appear
        // once each.
        for (dy in listOf(100000, -100000, 100000)) drag(older.recyclerView, dy)
        waitForReplies()
        assertEquals((12 downTo 1).map { "Post $it" }, rowTexts(older.recyclerView, R.id.post))
    }

    /** An approved post by the user, on the server; its id follows the earlier ones, so it comes first in the feed. */
    private fun post(author: Int, text: String, vararg more: Pair<String, Any?>): JsonObject = server.posts.save(
        json(
            "userId" to author, "post" to text, "publishedDate" to "2024-05-01 10:00:00", "postImage" to emptyList<Any>(),
            "isActive" to true, "likedBy" to emptyList<Any>(), "comment" to emptyList<Any>(), *more,
        )
    )

    /**
     * The user ids in the stored post's likedBy array.
     */
    private fun likers(post: JsonObject) = post.arr("likedBy").map { it.asInt }

    /** The feed shown in the drawer's frame, once its first page is in. */
    private fun feed(drawer: DrawerActivity): NewsFeedFragment {
        val feed = fragment<NewsFeedFragment>(drawer)
        // A hidden progress bar marks the first page as loaded.
        waitUntil { feed.progressBar.visibility == View.GONE }
        // Lays the drawer out so that the feed's rows have view holders to read.
        layOut(drawer)
        return feed
    }

    private fun posts(feed: NewsFeedFragment) = rowTexts(feed.recyclerView, R.id.post)

    private fun row(feed: NewsFeedFragment, i: Int): View {
        rowTexts(feed.recyclerView, R.id.post)
        return feed.recyclerView.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** A liked post's heart is red. */
    private fun liked(like: TextView) = like.currentTextColor == app.getColor(android.R.color.holo_red_dark)

    /** Scrolls the feed to its end, as a finger does. */
    private fun scrollToBottom(drawer: DrawerActivity, feed: NewsFeedFragment) {
        layOut(drawer)
        // Scrolling to the top first makes the move to the bottom a real change even when the list
        // is already there, so the scroll handling runs every time.
        feed.nestedScrollView.scrollTo(0, 0)
        feed.nestedScrollView.scrollTo(0, Int.MAX_VALUE)
        idle()
    }
}
