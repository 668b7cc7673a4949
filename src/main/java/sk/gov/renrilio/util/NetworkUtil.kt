package sk.gov.renrilio.util

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a network connection; the app works offline when it has none.
 */
object NetworkUtil {

    /** True when the active network is connected. NetworkInfo is read because minSdk is 21. */
    @Suppress("DEPRECATION")
    fun isInternetAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
