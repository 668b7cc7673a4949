/*
 * Holds the session's mutable globals, which screens read after login has set them, and turns
 * codes into display text. Role names come from a fixed map, month names from English date
 * symbols, posting places from a fixed list and appointment modes from a list cached in
 * preferences. The last of these reaches preferences without a Context by finding the running
 * application through reflection.
 */
package sk.gov.renrilio

import android.content.Context
import com.evsavex.mla.util.SharedPref
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import sk.gov.renrilio.entities.KeyValue
import java.text.DateFormatSymbols
import java.util.Locale

/**
 * App-wide state of the signed-in session (role, offline mode, user id) and the fixed labels the
 * screens show.
 */
object Constants {

    /** The signed-in user's role, one of the ROLE_* names; null before login. */
    var SELECTED_ROLE: String? = null

    /** True while the app works without the server, on the farmers kept on the device. */
    var OFFLINE_MODE: Boolean = false

    /** The signed-in user's id. */
    var UID: Int? = null

    /** The AES key (32 bytes) that Aadhaar numbers are encrypted with before they are sent. */
    const val AADHAR_KEY = "79bLYbTk2UrGaRrZ28oMZn0NPvlBMGP1"

    /**
     * Keys are the role codes the server sends. getRoleName falls back to the code itself, so a
     * role missing here shows as its raw code.
     */
    private val roleNames = mapOf(
        "ROLE_SUPER_ADMIN" to "Super Admin",
        "ROLE_DISTRICT_ADMIN" to "District Admin",
        "ROLE_BLOCK_OFFICER" to "Block Officer",
        "ROLE_FIELD_OFFICER" to "Field Officer",
        "ROLE_DATA_ENTRY" to "Data Entry Operator",
        "ROLE_EXECUTIVES" to "Executive",
        "ROLE_APPROVING_AUTHORITY" to "Approving Authority",
        "ROLE_ORGANIC_ADMIN" to "Organic Admin",
        "ROLE_ORGANIC_DATA_ENTRY" to "Organic Data Entry Operator",
        "ROLE_EMPLOYEE" to "Employee",
        "ROLE_FARMER" to "Farmer"
    )

    /** The full English name of a month numbered 1..12 (3 gives "March"); "" out of range. */
    fun getMonthName(month: Int): String =
        DateFormatSymbols(Locale.ENGLISH).months.getOrNull(month - 1) ?: ""

    /** The display name of a role; an unknown role is shown as it is, no role as "". */
    fun getRoleName(role: String?): String = role?.let { roleNames[it] ?: it } ?: ""

    /** The places an employee can be posted to; the ids are Employee.placeOfPosting's values. */
    fun getPlaceOfPosting(): List<KeyValue> = listOf(
        KeyValue(0, "Head Office"),
        KeyValue(1, "District"),
        KeyValue(2, "Block"),
        KeyValue(3, "GPU"),
        KeyValue(4, "Ward")
    )

    /**
     * The label of a mode of appointment, from the configuration list the splash screen caches
     * under "modeOfAppointments" (the same list the employee form offers); null if not found.
     */
    fun getModeOfAppointment(id: Int): String? {
        // With no application found, or no list cached under the key, the result is null before
        // any parsing.
        val json = application()?.let { SharedPref.getString(it, "modeOfAppointments") } ?: return null
        val modes: List<KeyValue> = Gson().fromJson(json, object : TypeToken<List<KeyValue>>() {}.type)
        // The first entry whose id matches wins: id 2 gives the name of the first entry with id 2,
        // and no match gives null.
        return modes.firstOrNull { it.id == id }?.name
    }

    /** The running application; this object is reached without a Context. */
    private fun application(): Context? = try {
        // currentApplication is static, hence the null receiver. Any failure along the way, such
        // as the class or method being unavailable, is caught below and gives null.
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context?
    } catch (e: Exception) {
        null
    }
}
