package sk.gov.renrilio

import android.app.Activity
import android.content.Intent
import android.os.Looper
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
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.SplashScreenActivity
import sk.gov.renrilio.fragments.HomeFragment
import sk.gov.renrilio.network.ApiClient
import stubserver.StubServer

/**
 * Runs the app in Robolectric against a fresh stand-in server, as a phone runs it against the
 * backend: screens are launched from the intents the app starts, and the main looper is run until
 * the server's replies have landed.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    lateinit var server: StubServer

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        server = StubServer().start()
        ApiClient.BASE_URL = server.baseUrl
        Constants.SELECTED_ROLE = null
        Constants.OFFLINE_MODE = false
        Constants.UID = null
    }

    @After
    fun stopServer() {
        server.stop()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds; fails after [timeoutMs]. */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        idle()
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting")
            Thread.sleep(20)
            idle()
        }
    }

    /** Launches the activity an intent names, as the system would start it. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Waits for [from] to start another activity and launches it. */
    fun <T : Activity> next(from: Activity): T {
        var intent: Intent? = null
        waitUntil { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        return launch(intent!!)
    }

    /** Starts the app at its launcher, which caches the server's configuration. */
    fun startApp(): SplashScreenActivity {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        waitUntil { SharedPref.getString(splash, "designations") != null }
        return splash
    }

    /** Logs in on LoginActivity with the phone and the OTP the server sends to it. */
    fun signIn(phone: String): DrawerActivity {
        startApp()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.phoneNumber).setText(phone)
        login.findViewById<View>(R.id.submit).performClick()
        waitUntil { login.findViewById<View>(R.id.otp_layout).visibility == View.VISIBLE }
        login.findViewById<EditText>(R.id.password).setText(server.sentOtps[phone])
        login.findViewById<View>(R.id.submit).performClick()
        return next(login)
    }

    /** Measures and lays out the activity's views at phone size, so pagers and lists create their pages and rows. */
    fun layOut(activity: Activity) {
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        activity.window.decorView.apply { measure(spec(1080), spec(1920)); layout(0, 0, 1080, 1920) }
    }

    /** Waits until a fragment of type T is in the activity's fragment tree (laying it out meanwhile) and returns it. */
    inline fun <reified T : Fragment> fragment(activity: FragmentActivity): T = fragment(activity, T::class.java)

    fun <T : Fragment> fragment(activity: FragmentActivity, type: Class<T>): T {
        fun find(fm: FragmentManager): T? = fm.fragments.firstNotNullOfOrNull { if (type.isInstance(it)) type.cast(it) else find(it.childFragmentManager) }
        var found: T? = null
        waitUntil { layOut(activity); find(activity.supportFragmentManager)?.also { found = it } != null }
        return found!!
    }

    /** Taps the drawer's menu row with this label. */
    fun openMenu(drawer: DrawerActivity, label: String) {
        menuRows(drawer).single { it.findViewById<TextView>(R.id.title).text == label }.performClick()
        idle()
    }

    /** The labels of the drawer's menu rows. */
    fun menuLabels(drawer: DrawerActivity): List<String> = menuRows(drawer).map { it.findViewById<TextView>(R.id.title).text.toString() }.toList()

    private fun menuRows(drawer: DrawerActivity): Sequence<View> {
        layOut(drawer)
        return (drawer.supportFragmentManager.findFragmentById(R.id.homeFragment) as HomeFragment).recyclerView.children
    }

    /** Picks the item with this title in the popup menu shown last. */
    fun pickInPopup(title: String) {
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val item = (0 until popup.menu.size()).map { popup.menu.getItem(it) }.single { it.title == title }
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(item)
        idle()
    }

    /** The titles of the popup menu shown last. */
    fun popupTitles(): List<String> = ShadowPopupMenu.getLatestPopupMenu().menu.let { m -> (0 until m.size()).map { m.getItem(it).title.toString() } }

    /** The text of view textId in each row of the list, after laying it out tall enough for every row. */
    fun rowTexts(list: RecyclerView, textId: Int = R.id.name): List<String> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(textId).text.toString() }
    }
}
