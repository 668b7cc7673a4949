package sk.gov.renrilio.util

import android.content.Context
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

/**
 * An upload dialog with a title, a message and a horizontal 0..100 progress bar, which
 * updateProgress moves. Build it with getCustom, then show it; call updateProgress on the UI thread.
 */
class ProgressBarAlert {

    private var progressBar: ProgressBar? = null

    fun getCustom(context: Context, title: String, message: String): AlertDialog {
        val padding = (24 * context.resources.displayMetrics.density).toInt()
        val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = false
            max = 100
        }
        progressBar = bar
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding / 2, padding, padding / 2)
            addView(TextView(context).apply { text = message })
            addView(bar, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
        return AlertDialog.Builder(context).setTitle(title).setView(layout).setCancelable(false).create()
    }

    /** Moves the bar to progress percent (0..100). */
    fun updateProgress(progress: Int) {
        progressBar?.progress = progress
    }
}
