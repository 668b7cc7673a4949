/*
 * Sets up each test with a new StubServer and points ApiClient at it. It then offers the steps a
 * user takes: startApp and signIn walk the splash and login screens, next follows the intents an
 * activity starts, and other helpers lay out lists, answer popups, pickers and dialogs, and drag
 * lists. Helpers end by running the main looper with idle. Waits go through waitUntil, which
 * alternates idle with short sleeps so that OkHttp replies from other threads reach the main
 * thread. The static flags in Constants are reset before each test, and the server is stopped
 * after it.
 */
package sk.gov.renrilio

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.evsavex.mla.util.SharedPref
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowPopupMenu
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.OfflineActivity
import sk.gov.renrilio.activities.SplashScreenActivity
import sk.gov.renrilio.fragments.FamilyListFragment
import sk.gov.renrilio.fragments.FamilyMemberFragment
import sk.gov.renrilio.fragments.HomeFragment
import sk.gov.renrilio.fragments.PrivacyPolicyFragment
import sk.gov.renrilio.fragments.GeneralImageFetcherFragment
import sk.gov.renrilio.fragments.SingleFarmerFragment
import sk.gov.renrilio.network.ApiClient
import stubserver.StubServer
import stubserver.int
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Runs the app in Robolectric against a fresh stand-in server, as a phone runs it against the
 * backend: screens are launched from the intents the app starts, and the main looper is run until
 * the server's replies have landed.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    /**
     * Set in startServer before each test; tests add their data to it before signing in.
     */
    lateinit var server: StubServer

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer().start()
        // BASE_URL is replaced before the app sends any request, so every call reaches this test's
        // server.
        ApiClient.BASE_URL = server.baseUrl
        // Constants keeps role, offline mode and UID in static fields that outlive a test, so each
        // test starts with no role, no UID and online mode.
        Constants.SELECTED_ROLE = null
        Constants.OFFLINE_MODE = false
        Constants.UID = null
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Runs every task queued on the main looper; replies that arrive on other threads still need
     * waitUntil.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        // The deadline is wall-clock time. Each round runs idle, checks done and sleeps 20 ms, so
        // the default 10000 ms allows about 500 checks.
        val end = System.currentTimeMillis() + timeoutMs
        idle()
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting")
            Thread.sleep(20)
            idle()
        }
    }

    /** Waits until every request the app sent has been answered and its callback has run. */
    fun waitForReplies() {
        // ApiClient keeps its OkHttpClient in a private static field named http, which is read
        // here by reflection; get(null) works because the field is static.
        val http = ApiClient::class.java.getDeclaredField("http").apply { isAccessible = true }.get(null) as OkHttpClient
        // Zero running calls means every request has its reply; the idle that follows runs the
        // callbacks those replies posted. If nothing was sent, this returns at once.
        waitUntil { http.dispatcher().runningCallsCount() == 0 }
        idle()
    }

    /** Launches the activity an intent names, as the system would start it. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        // setup takes the activity through create, start and resume, as the system would.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * The intent [activity] started for a result. Robolectric also keeps it on its one stack of started activities,
     * which [next] reads, so that stack is cleared too.
     */
    fun startedForResult(activity: Activity): ShadowActivity.IntentForResult =
        shadowOf(activity).nextStartedActivityForResult.also { shadowOf(activity).clearNextStartedActivities() }

    /** Waits for [from] to start another activity and launches it (system screens, such as a permission request, are passed over). */
    fun <T : Activity> next(from: Activity): T {
        var intent: Intent? = null
        // Each nextStartedActivity call removes an intent from the stack. Intents with no
        // component, such as system screens, are used up and skipped until one names an activity,
        // and that last one read is kept.
        waitUntil { shadowOf(from).nextStartedActivity?.also { intent = it }?.component != null }
        // The caller's type T is checked only where the result is assigned, so a different
        // activity fails there with a ClassCastException.
        return launch(intent!!)
    }

    /** Starts the app at its launcher, which caches the server's configuration and shows the privacy policy. */
    fun startApp(): SplashScreenActivity {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        // Both conditions must hold: the designations are cached from the server's reply, and the
        // policy dialog has been added.
        waitUntil { SharedPref.getString(splash, "designations") != null && policy(splash) != null }
        return splash
    }

    /** The privacy policy dialog shown on the splash screen, if any. */
    fun policy(splash: SplashScreenActivity) =
        splash.supportFragmentManager.fragments.firstOrNull { it is PrivacyPolicyFragment } as PrivacyPolicyFragment?

    /** Accepts the splash's privacy policy and logs in on the LoginActivity it leads to, with the phone and the OTP the server sends to it. */
    fun signIn(phone: String): DrawerActivity {
        val splash = startApp()
        // Accepting the policy moves on to LoginActivity, which next waits for and launches.
        policy(splash)!!.requireView().findViewById<View>(R.id.accept).performClick()
        val login: LoginActivity = next(splash)
        login.findViewById<EditText>(R.id.phoneNumber).setText(phone)
        login.findViewById<View>(R.id.submit).performClick()
        // The OTP field shows once the server has answered the first submit; the OTP it sent for
        // this phone is then read from the server.
        waitUntil { login.findViewById<View>(R.id.otp_layout).visibility == View.VISIBLE }
        login.findViewById<EditText>(R.id.password).setText(server.sentOtps[phone])
        login.findViewById<View>(R.id.submit).performClick()
        // The activity LoginActivity starts after a correct OTP is returned as a DrawerActivity.
        return next(login)
    }

    /** Turns the device's network off or back on (NetworkUtil reads the active network). */
    fun network(on: Boolean) {
        // On gives a connected Wi-Fi network; off sets no active network at all.
        val info = if (on) ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) else null
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(info)
    }

    /** Opens the app with the network off, as a staff user who signed in before: splash, LoginActivity, OfflineActivity. */
    fun openOffline(): OfflineActivity {
        network(false)
        // With no network, the splash leads to LoginActivity and that leads on to OfflineActivity;
        // the network stays off afterwards.
        val login: LoginActivity = next(Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get())
        return next(login)
    }

    /** Measures and lays out the activity's views at phone size, so pagers and lists create their pages and rows. */
    fun layOut(activity: Activity) {
        // Exact specs of 1080 by 1920 pixels, so views take that size rather than the size of
        // their content.
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        activity.window.decorView.apply { measure(spec(1080), spec(1920)); layout(0, 0, 1080, 1920) }
    }

    /** Waits until a fragment of type T is in the activity's fragment tree (laying it out meanwhile) and returns it. */
    inline fun <reified T : Fragment> fragment(activity: FragmentActivity): T = fragment(activity, T::class.java)

    fun <T : Fragment> fragment(activity: FragmentActivity, type: Class<T>): T {
        // Searches depth-first through child fragment managers and returns the first fragment of
        // the type.
        fun find(fm: FragmentManager): T? = fm.fragments.firstNotNullOfOrNull { if (type.isInstance(it)) type.cast(it) else find(it.childFragmentManager) }
        var found: T? = null
        // Lays out again on each round, because a pager or list adds its fragments only once it
        // has a size.
        waitUntil { layOut(activity); find(activity.supportFragmentManager)?.also { found = it } != null }
        return found!!
    }

    /** Taps the drawer's menu row with this label. */
    fun openMenu(drawer: DrawerActivity, label: String) {
        // single fails when no row, or more than one row, has the label.
        menuRows(drawer).single { it.findViewById<TextView>(R.id.title).text == label }.performClick()
        idle()
    }

    /** The labels of the drawer's menu rows. */
    fun menuLabels(drawer: DrawerActivity): List<String> = menuRows(drawer).map { it.findViewById<TextView>(R.id.title).text.toString() }.toList()

    private fun menuRows(drawer: DrawerActivity): Sequence<View> {
        // The children are only the rows laid out within the 1920-pixel screen, so a row further
        // down is not found here.
        layOut(drawer)
        return (drawer.supportFragmentManager.findFragmentById(R.id.homeFragment) as HomeFragment).recyclerView.children
    }

    /** Picks the item with this title in the popup menu shown last. */
    fun pickInPopup(title: String) {
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // single makes a missing or repeated title fail.
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** The titles of the popup menu shown last. */
    fun popupTitles(): List<String> = ShadowPopupMenu.getLatestPopupMenu().menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    /** The text of view textId in each row of the list, after laying it out tall enough for every row. */
    fun rowTexts(list: RecyclerView, textId: Int = R.id.name): List<String> {
        // A 20000-pixel height lets the list bind a view holder for every row; a row beyond it
        // would make findViewHolderForAdapterPosition return null and the !! fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(textId).text.toString() }
    }

    /** Logs out through the drawer's menu, as a user does before another one signs in on the phone. */
    fun logOut(drawer: DrawerActivity) {
        // clickMenuItem triggers the options item with the logout id; the positive button of the
        // confirmation dialog then logs out.
        shadowOf(drawer).clickMenuItem(R.id.logout)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The LoginActivity it starts; signIn launches its own.
        shadowOf(drawer).nextStartedActivity
    }

    // Screens the app shares between jobs: the farmer hub, lists, popups, date pickers, images

    /** Opens a farmer's hub as the app does after getFarmerById (SingleFarmerFragment), from [from]. */
    fun openFarmer(from: FragmentActivity, farmerId: Int = 1): FarmDetailActivity {
        // The hub is opened by user id, taken from the stored farmer's userId.
        val userId = server.farmers.need(farmerId).int("userId")!!
        // Given uId, the SingleFarmerFragment shown here leads to FarmDetailActivity, which next
        // waits for and launches.
        SingleFarmerFragment().apply { arguments = Bundle().apply { putInt("uId", userId) } }
            .show(from.supportFragmentManager, null)
        return next(from)
    }

    /** Shows tab [position] of the farmer hub and returns its fragment. */
    inline fun <reified T : Fragment> tab(farm: FarmDetailActivity, position: Int): T {
        // false switches the page without animation, so idle alone is enough to create the page's
        // fragment.
        farm.viewPager.setCurrentItem(position, false)
        idle()
        // Page fragments are found by the tag f followed by the position, for example f2 for the
        // third tab; a fragment of another type fails the cast.
        return farm.supportFragmentManager.findFragmentByTag("f$position") as T
    }

    /** The rows a list shows, bound and laid out as on a tall screen. */
    fun rows(list: RecyclerView): List<View> {
        idle()
        // idle first lets pending adapter updates land; at 1000 by 8000 pixels, every row of a
        // list that fits that height is bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 8000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The last fragment of type T shown in this manager (a dialog opened by a click). */
    inline fun <reified T : Fragment> FragmentManager.shown(): T {
        // idle commits a dialog just shown by a click, and last takes the newest when several of
        // the type have been added.
        idle()
        return fragments.filterIsInstance<T>().last()
    }

    /** Clicks [view] and chooses the item [itemId] in the popup menu it opens. */
    fun choose(view: View, itemId: Int) {
        view.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        // The item is found by its id rather than its title, and its listener is called directly.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        idle()
    }

    /** Clicks [view], which opens a date picker, and returns the picker shown. */
    fun datePicker(view: View): DatePickerDialog {
        view.performClick()
        idle()
        // The picker is the latest dialog shown; if something else was shown last, the cast fails.
        return ShadowDialog.getLatestDialog() as DatePickerDialog
    }

    /** Clicks [view] and sets a date (month from 0) in the date picker it opens. */
    fun pickDate(view: View, year: Int, month: Int, day: Int) {
        val picker = datePicker(view)
        // The month counts from 0, so pickDate(view, 2010, 4, 1) sets 1 May 2010.
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Opens the family tab's add form and fills it for [name] (a daughter born 1 May 2010), unsent. */
    fun memberForm(family: FamilyListFragment, name: String = "Mina Rai"): FamilyMemberFragment {
        family.fab.performClick()
        // The form opens as a dialog in the family tab's child fragment manager, and shown finds
        // it there.
        val add = family.childFragmentManager.shown<FamilyMemberFragment>()
        add.name.setText(name)
        choose(add.relation, 3)
        choose(add.gender, 2)
        pickDate(add.dateOfBirth, 2010, 4, 1)
        return add
    }

    /** A small real JPEG file, as a gallery holds it. */
    fun jpeg(): File = File.createTempFile("photo", ".jpg").apply {
        // A new 64 by 48 RGB image is all black; ImageIO writes it as a JPEG into a temp file.
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", this)
    }

    /**
     * Chooses "Gallery" in the GeneralImageFetcherFragment shown in [fm] and answers the gallery
     * activity it starts on [activity] with [image].
     */
    fun pickFromGallery(activity: Activity, fm: FragmentManager, image: File = jpeg()) {
        // Both storage permissions are granted before the tap, so a permission check in the
        // fragment finds them held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        fm.shown<GeneralImageFetcherFragment>().gallery.performClick()
        // startedForResult takes the gallery intent and clears the stack, so a later next does not
        // see it.
        val request = startedForResult(activity)
        // The result data is a file URI pointing at the image.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        idle()
    }

    /**
     * Drags the list by [dy] pixels (positive: towards its end) as a finger does: past the touch
     * slop, on by dy, and still for a moment before it lifts, so that the list does not fling.
     */
    fun drag(list: RecyclerView, dy: Int) {
        // All events share the down time t, and each event's time is t plus its offset.
        val t = SystemClock.uptimeMillis()
        val (x, y) = list.width / 2f to list.height / 2f
        val down = MotionEvent.ACTION_DOWN
        val move = MotionEvent.ACTION_MOVE
        // For dy = 300 and a list 1000 pixels high: down at y 500, a move to 450 after 10 ms to
        // pass the slop, to 200 at 20 ms, held at 200 until 1000 ms, then up there. The pause
        // leaves no velocity to fling with. A finger moving up (smaller y) scrolls the list
        // towards its end.
        for ((time, action, at) in listOf(Triple(0, down, y), Triple(10, move, y - 50 * Integer.signum(dy)), Triple(20, move, y - dy),
                Triple(1000, move, y - dy), Triple(1000, MotionEvent.ACTION_UP, y - dy)))
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + time, action, x, at, 0))
    }
}
