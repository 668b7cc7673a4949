package sk.gov.renrilio.util

import sk.gov.renrilio.Constants
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Date helpers: relative-time labels for posts, the pickers' "5 March, 1990" form for stored
 * dates, and ages.
 */
class DatetimeUtil {

    /**
     * How long ago a server timestamp ("yyyy-MM-dd'T'HH:mm:ss" or "yyyy-MM-dd HH:mm:ss", local
     * time) was, e.g. "5 minutes ago"; null if it cannot be read.
     */
    fun covertTimeToText(dataDate: String): String? {
        val date = parse(dataDate, "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss") ?: return null
        val seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - date.time)
        return when {
            seconds < 60 -> "just now"
            seconds < 3600 -> ago(seconds / 60, "minute")
            seconds < 86400 -> ago(seconds / 3600, "hour")
            seconds < 7 * 86400 -> ago(seconds / 86400, "day")
            seconds < 30 * 86400 -> ago(seconds / (7 * 86400), "week")
            seconds < 365 * 86400 -> ago(seconds / (30 * 86400), "month")
            else -> ago(seconds / (365 * 86400), "year")
        }
    }

    private fun ago(count: Long, unit: String) = "$count $unit${if (count == 1L) "" else "s"} ago"

    companion object {

        /** The forms dates are stored in: "dd-MM-yyyy", and "yyyy-M-d" from the employee form. */
        private val storedFormats = arrayOf("dd-MM-yyyy", "yyyy-M-d")

        /**
         * A stored date as the pickers show it, e.g. "05-03-1990" gives "5 March, 1990". Null stays
         * null; text in no stored form is returned as it is.
         */
        fun getPrettyDate(date: String?): String? {
            val parsed = date?.let { parse(it, *storedFormats) } ?: return date
            val calendar = Calendar.getInstance().apply { time = parsed }
            return "${calendar.get(Calendar.DAY_OF_MONTH)} " +
                "${Constants.getMonthName(calendar.get(Calendar.MONTH) + 1)}, ${calendar.get(Calendar.YEAR)}"
        }

        /** Whole years from a stored date of birth to today; 0 if there is none or it can't be read. */
        fun calculateAge(dateOfBirth: String?): Int {
            val birth = dateOfBirth?.let { parse(it, *storedFormats) } ?: return 0
            val born = Calendar.getInstance().apply { time = birth }
            val today = Calendar.getInstance()
            var age = today.get(Calendar.YEAR) - born.get(Calendar.YEAR)
            val month = today.get(Calendar.MONTH) - born.get(Calendar.MONTH)
            if (month < 0 || month == 0 && today.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH)) age--
            return maxOf(age, 0)
        }

        /** The date in the first pattern that reads the text strictly; null if none does. */
        private fun parse(text: String, vararg patterns: String): Date? {
            for (pattern in patterns) {
                val format = SimpleDateFormat(pattern, Locale.ENGLISH).apply { isLenient = false }
                try {
                    return format.parse(text)
                } catch (e: ParseException) {
                }
            }
            return null
        }
    }
}
