package sk.gov.renrilio

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.EditText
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import sk.gov.renrilio.activities.DrawerActivity
import sk.gov.renrilio.activities.FarmDetailActivity
import sk.gov.renrilio.activities.LoginActivity
import sk.gov.renrilio.activities.SplashScreenActivity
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

    /** Logs out through the drawer's menu, as a user does before another one signs in on the phone. */
    fun logOut(drawer: DrawerActivity) {
        shadowOf(drawer).clickMenuItem(R.id.logout)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The LoginActivity it starts; signIn launches its own.
        shadowOf(drawer).nextStartedActivity
    }

    // Screens the app shares between jobs: the farmer hub, lists, popups, date pickers, images

    /** Opens a farmer's hub as the app does after getFarmerById (SingleFarmerFragment), from [from]. */
    fun openFarmer(from: FragmentActivity, farmerId: Int = 1): FarmDetailActivity {
        val userId = server.farmers.need(farmerId).int("userId")!!
        SingleFarmerFragment().apply { arguments = Bundle().apply { putInt("uId", userId) } }
            .show(from.supportFragmentManager, null)
        return next(from)
    }

    /** Shows tab [position] of the farmer hub and returns its fragment. */
    inline fun <reified T : Fragment> tab(farm: FarmDetailActivity, position: Int): T {
        farm.viewPager.setCurrentItem(position, false)
        idle()
        return farm.supportFragmentManager.findFragmentByTag("f$position") as T
    }

    /** The rows a list shows, bound and laid out as on a tall screen. */
    fun rows(list: RecyclerView): List<View> {
        idle()
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 8000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    /** The last fragment of type T shown in this manager (a dialog opened by a click). */
    inline fun <reified T : Fragment> FragmentManager.shown(): T {
        idle()
        return fragments.filterIsInstance<T>().last()
    }

    /** Clicks [view] and chooses the item [itemId] in the popup menu it opens. */
    fun choose(view: View, itemId: Int) {
        view.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(itemId))
        idle()
    }

    /** Clicks [view], which opens a date picker, and returns the picker shown. */
    fun datePicker(view: View): DatePickerDialog {
        view.performClick()
        idle()
        return ShadowDialog.getLatestDialog() as DatePickerDialog
    }

    /** Clicks [view] and sets a date (month from 0) in the date picker it opens. */
    fun pickDate(view: View, year: Int, month: Int, day: Int) {
        val picker = datePicker(view)
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A small real JPEG file, as a gallery holds it. */
    fun jpeg(): File = File.createTempFile("photo", ".jpg").apply {
        ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", this)
    }

    /**
     * Chooses "Gallery" in the GeneralImageFetcherFragment shown in [fm] and answers the gallery
     * activity it starts on [activity] with [image].
     */
    fun pickFromGallery(activity: Activity, fm: FragmentManager, image: File = jpeg()) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        fm.shown<GeneralImageFetcherFragment>().gallery.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        idle()
    }
}
