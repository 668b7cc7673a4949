package sk.gov.renrilio.util

import android.app.Activity

/**
 * Lets late callbacks check that their screen is still there.
 */
class ActivityUtil {

    /** False once the activity is finishing or destroyed. */
    fun isRunning(activity: Activity): Boolean = !activity.isFinishing && !activity.isDestroyed
}
