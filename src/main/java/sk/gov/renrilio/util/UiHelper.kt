/*
 * Wraps Toast so a screen shows a short message through the context it was built with.
 */
package sk.gov.renrilio.util

import android.content.Context
import android.widget.Toast

/**
 * Short user messages for a screen.
 */
class UiHelper(private val context: Context) {

    fun showToast(message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
