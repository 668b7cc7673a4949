/*
 * Reads and writes single values in the app's one private preferences file. Each call fetches the
 * file by name from the given Context, and each write goes through an editor that is applied at
 * once.
 */
package com.evsavex.mla.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's key-value store: one private SharedPreferences file. Absent keys read as null, 0 and
 * false.
 */
object SharedPref {

    /**
     * The preferences file name; every reader and writer must use the same name to see the same
     * values.
     */
    private const val NAME = "renrilio"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String): String? = prefs(context).getString(key, null)

    fun putString(context: Context, key: String, value: String?) {
        // apply() updates the in-memory values at once and writes to disk in the background; a
        // null value removes the key.
        prefs(context).edit().putString(key, value).apply()
    }

    fun getInt(context: Context, key: String): Int = prefs(context).getInt(key, 0)

    fun putInt(context: Context, key: String, value: Int) {
        prefs(context).edit().putInt(key, value).apply()
    }

    fun getBoolean(context: Context, key: String): Boolean = prefs(context).getBoolean(key, false)

    fun putBoolean(context: Context, key: String, value: Boolean) {
        prefs(context).edit().putBoolean(key, value).apply()
    }
}
