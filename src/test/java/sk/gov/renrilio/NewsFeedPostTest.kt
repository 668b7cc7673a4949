/*
 * Exercises the post form shown above the news feed: typing text, attaching images or an mp4
 * through the system picker, posting, and what the stub server stores. Pickers are answered by
 * handing a result to the drawer for the intent it last started for a result, using real files
 * written to the cache directory. Failure paths use server.failNext for a refused request, or
 * stopServerOnceAnswered so that the post succeeds and the upload after it fails. Each test then
 * checks the toast or dialog, the spinner and the stored post.
 */
package sk.gov.renrilio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import okhttp3.OkHttpClient
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.fragments.CreateNewsFeedFragment
import sk.gov.renrilio.fragments.GeneralImageFetcherFragment
import sk.gov.renrilio.fragments.NewsFeedFragment
import sk.gov.renrilio.network.ApiClient
import stubserver.Place
import stubserver.arr
import stubserver.createPost
import stubserver.idOf
import stubserver.int
import stubserver.str
import java.io.File
import java.io.RandomAccessFile

/** Create a news-feed post with images or a video, from the form at the top of the feed. */
@Config(shadows = [ImageDecoderShadow::class])
class NewsFeedPostTest : AppTestBase() {

    /**
     * The dialog message expected after a successful post.
     */
    private val sent = "News feed created successfully...You will be able to see it after verification by department officials"

    @Test
    fun fieldOfficerPostsTextWithAnImageAtItsPlaceAndTheFeedReloads() {
        val drawer = signIn("9000000004")
        openMenu(drawer, "View News Feed")
        val feed = fragment<NewsFeedFragment>(drawer)
        val form = fragment<CreateNewsFeedFragment>(drawer)
        // A visible error view marks that the feed's first load came back empty.
        waitUntil { feed.error.visibility == View.VISIBLE }
        // approved meanwhile: the feed shows it only if it reloads after the post
        server.createPost(3, "Seed prices fall", Place(1, 11, null, null)).addProperty("isActive", true)

        form.post.setText("Ginger sowing starts Monday")
        form.addImage.performClick()
        idle()
        // The image button adds this picker to the form's child fragments; single() fails the test
        // if there are none or several.
        val picker = form.childFragmentManager.fragments.filterIsInstance<GeneralImageFetcherFragment>().single()
        // Storage permissions are granted before tapping Gallery, so the tap leads to the content
        // picker checked in pick().
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        picker.gallery.performClick()
        assertEquals("image/*", pick(drawer, Uri.fromFile(image())))
        // One thumbnail is added for each picked image.
        assertEquals(1, form.horizontalLayout.childCount)
        form.btnPost.performClick()

        // The feed reloads after the post, so the approved post seeded above appears, while the
        // new, unapproved post stays hidden.
        waitUntil { rowTexts(feed.recyclerView, R.id.post) == listOf("Seed prices fall") }
        assertEquals(sent, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        val post = server.posts.all().single { it.str("post") == "Ginger sowing starts Monday" }
        // The new post is stored with the officer's uid 4 and isActive false, awaiting approval.
        // It is placed at the officer's district 1, block 11 and GPU 111.
        assertEquals(listOf(4, false), listOf(post.int("userId"), post.get("isActive").asBoolean))
        assertEquals(listOf(1, 11, 111), listOf("district", "block", "gpu").map { post.idOf(it) })
        val images = post.arr("postImage")
        assertEquals(1, images.size())
        // The stored file name points to an upload on the stub's disk, which must not be empty.
        assertTrue(File(server.dataDir, "uploads/posts/" + images[0].asJsonObject.str("fileName")).length() > 0)
    }

    @Test
    fun farmerPostsAnMp4VideoAtItsWard() {
        val drawer = signIn("9000000100")
        val form = fragment<CreateNewsFeedFragment>(drawer)
        form.post.setText("My ginger field after the rain")
        // 250,000 bytes, well under the 10 MB limit.
        pickVideo(drawer, form, video(250_000))
        form.btnPost.performClick()

        waitUntil { server.posts.all().singleOrNull()?.str("video") != null }
        val post = server.posts.all().single()
        // A farmer's post carries its ward, 1111, and the uploaded video keeps its exact size.
        assertEquals(listOf(11, 1111), listOf(post.int("userId"), post.idOf("ward")))
        assertEquals(250_000L, File(server.dataDir, "uploads/posts/videos/" + post.str("video")).length())
        waitForReplies()
        assertEquals(sent, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The text field is cleared after a successful post.
        assertEquals("", form.post.text.toString())
    }

    @Test
    fun emptyTextAndAVideoOver10MbAreRefused() {
        val drawer = signIn("9000000100")
        val form = fragment<CreateNewsFeedFragment>(drawer)
        // Posting with no text is refused on the phone, and nothing reaches the stub.
        form.btnPost.performClick()
        idle()
        assertEquals("Post cannot be empty", ShadowToast.getTextOfLatestToast())
        assertTrue(server.posts.all().isEmpty())

        form.post.setText("A long video")
        // 10,000,001 bytes is one byte over ten million. The video is refused as soon as it is
        // picked, and the later post goes without it.
        pickVideo(drawer, form, video(10_000_001))
        assertEquals("Video should be less than 10 MB", ShadowToast.getTextOfLatestToast())
        form.btnPost.performClick()
        waitForReplies()
        val post = server.posts.all().single()
        assertEquals("A long video", post.str("post"))
        assertNull(post.str("video"))
    }

    @Test
    fun aRefusedPostAndAFailedImageUploadEndTheSpinner() {
        val drawer = signIn("9000000100")
        val form = fragment<CreateNewsFeedFragment>(drawer)
        waitForReplies()
        // The stub fails the post itself, and the spinner must still be hidden afterwards.
        server.failNext("api/newsfeed")
        form.post.setText("Ginger sowing starts Monday")
        form.btnPost.performClick()
        waitForReplies()
        assertEquals("Unable to create a post", ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, form.progressBar.visibility)

        form.addImage.performClick()
        idle()
        pickFromGallery(drawer, form.childFragmentManager, image())
        // The post is created, but its image upload fails: an error toast is shown and no success
        // dialog appears.
        server.failNext("/images")
        form.btnPost.performClick()
        waitForReplies()
        assertEquals("Unable to upload some images", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        // Resetting the toast keeps the next wait from matching this same text too early.
        ShadowToast.reset()

        form.addImage.performClick()
        idle()
        pickFromGallery(drawer, form.childFragmentManager, image())
        form.btnPost.performClick()
        // This time the server stops once the post is answered, so the upload that follows meets a
        // closed server. The spinner ends and the picked images are dropped.
        stopServerOnceAnswered()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to upload some images" }
        assertEquals(View.GONE, form.progressBar.visibility)
        assertTrue(form.postImages.isEmpty())
    }

    @Test
    fun afterAFailedVideoUploadATextPostGoesWithoutTheVideo() {
        val drawer = signIn("9000000100")
        val form = fragment<CreateNewsFeedFragment>(drawer)
        form.post.setText("My ginger field after the rain")
        pickVideo(drawer, form, video(250_000))
        form.btnPost.performClick()
        // The same happens for a video: its upload fails against the stopped server.
        stopServerOnceAnswered()
        waitUntil { ShadowToast.getTextOfLatestToast() == "Unable to upload images" }
        assertEquals(View.GONE, form.progressBar.visibility)

        server.start()
        // Points the API client at the restarted server before posting again.
        ApiClient.BASE_URL = server.baseUrl
        form.post.setText("The rain has stopped")
        form.btnPost.performClick()
        waitForReplies()
        // The failed video is not carried over into the next post.
        assertNull(server.posts.all().single { it.str("post") == "The rain has stopped" }.str("video"))
    }

    /** Stops the server once it has answered the requests sent so far, before the app has handled the answers. */
    private fun stopServerOnceAnswered() {
        // Reads ApiClient's private static OkHttpClient by reflection, to reach its dispatcher.
        val http = ApiClient::class.java.getDeclaredField("http").apply { isAccessible = true }.get(null) as OkHttpClient
        // Polls every 10 ms until the dispatcher has no call running, that is, until every request
        // sent so far has had its answer.
        while (http.dispatcher().runningCallsCount() > 0) Thread.sleep(10)
        server.stop()
    }

    /** Taps the video button (storage permission granted); checks that the picker asks for mp4 only, and picks the file. */
    private fun pickVideo(drawer: DrawerActivity, form: CreateNewsFeedFragment, file: File) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        form.addVideo.performClick()
        assertEquals("video/mp4", pick(drawer, Uri.fromFile(file)))
    }

    /** Answers the picker the drawer started last with uri; returns the type the picker was asked for. */
    private fun pick(drawer: DrawerActivity, uri: Uri): String? {
        // startedForResult gives the drawer's last request for a result, which must be a content
        // picker.
        val request = startedForResult(drawer)
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Hands RESULT_OK with the file's uri back to the drawer, as if the user had chosen that
        // file.
        shadowOf(drawer).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        return request.intent.type
    }

    private fun image(): File = File(app.cacheDir, "field.png").apply {
        // Writes a fresh 800 by 600 PNG over field.png on each call, so every picked image has
        // real content to upload.
        outputStream().use { Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * setLength makes a file of exactly the requested size without writing any data; only the size
     * matters, both to the form's limit and to the stored upload's length.
     */
    private fun video(bytes: Long): File = File(app.cacheDir, "clip.mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(bytes) } }
}
