package sk.gov.renrilio

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.evsavex.mla.util.SharedPref
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.SplashScreenActivity
import sk.gov.renrilio.fragments.PrivacyPolicyFragment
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

    /** Starts the app at its launcher, which caches the server's configuration and shows the privacy policy. */
    fun startApp(): SplashScreenActivity {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        waitUntil { SharedPref.getString(splash, "designations") != null && policy(splash) != null }
        return splash
    }

    /** The privacy policy dialog shown on the splash screen, if any. */
    fun policy(splash: SplashScreenActivity) =
        splash.supportFragmentManager.fragments.firstOrNull { it is PrivacyPolicyFragment } as PrivacyPolicyFragment?

    /** Accepts the splash's privacy policy and logs in on the LoginActivity it leads to, with the phone and the OTP the server sends to it. */
    fun signIn(phone: String): DrawerActivity {
        val splash = startApp()
        policy(splash)!!.requireView().findViewById<View>(R.id.accept).performClick()
        val login: LoginActivity = next(splash)
        login.findViewById<EditText>(R.id.phoneNumber).setText(phone)
        login.findViewById<View>(R.id.submit).performClick()
        waitUntil { login.findViewById<View>(R.id.otp_layout).visibility == View.VISIBLE }
        login.findViewById<EditText>(R.id.password).setText(server.sentOtps[phone])
        login.findViewById<View>(R.id.submit).performClick()
        return next(login)
    }
}
