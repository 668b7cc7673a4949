/*
 * Stand-in for a phone, which can't be had here: starts the stand-in server, then runs the app in
 * Robolectric as a phone launches it (its Application, then the launcher activity), lets the main
 * looper run, and prints the text of each screen and dialog the app reaches by itself.
 */
package phone

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import sk.gov.renrilio.network.ApiClient
import stubserver.StubServer
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
class PhoneHost {

    private val shown = HashSet<Any>()

    @Test
    fun run() {
        val server = StubServer().start()
        ApiClient.BASE_URL = server.baseUrl
        val app = RuntimeEnvironment.getApplication()
        println("Started ${app.javaClass.name}")
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        var quietSince = System.currentTimeMillis()
        // Unlike a phone, the run stops once 3000 ms pass with no new screen or dialog.
        while (System.currentTimeMillis() - quietSince < 3000) {
            intent?.let {
                activity = Robolectric.buildActivity(Class.forName(it.component!!.className) as Class<Activity>, it).setup().get()
                intent = null
            }
            shadowOf(Looper.getMainLooper()).idle()
            val screens = listOfNotNull(activity) + ShadowDialog.getShownDialogs().filter { it.isShowing }
            for (screen in screens) if (shown.add(screen)) {
                print(screen)
                quietSince = System.currentTimeMillis()
            }
            // Unlike on a phone, the activity left behind is not paused or stopped when the next
            // one is built.
            intent = activity?.let { shadowOf(it).nextStartedActivity }
            Thread.sleep(50)
        }
        server.stop()
    }

    private fun print(screen: Any) {
        val (name, root) = when (screen) {
            is Activity -> "Screen ${screen.javaClass.simpleName}" to screen.window.decorView
            else -> "Dialog" to (screen as Dialog).window!!.decorView
        }
        println("== $name")
        texts(root).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

fun main() {
    exitProcess(if (JUnitCore.runClasses(PhoneHost::class.java).wasSuccessful()) 0 else 1)
}
