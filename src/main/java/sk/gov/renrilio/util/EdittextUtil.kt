package sk.gov.renrilio.util

import android.text.InputFilter
import android.widget.EditText

/**
 * Input restrictions for edit texts.
 */
class EdittextUtil {

    /** Rejects any edit after which the whole text would no longer match the regex. */
    fun setrestriction(editText: EditText, regex: String) {
        val pattern = Regex(regex)
        val filter = InputFilter { source, start, end, dest, dstart, dend ->
            val result = dest.replaceRange(dstart, dend, source.subSequence(start, end))
            if (pattern.matches(result)) null else ""
        }
        editText.filters = editText.filters + filter
    }
}
