// Stand-in for MPAndroidChart's DataSet base (not served here): a labelled list of entries with its value text and colour settings.
package com.github.mikephil.charting.data

abstract class DataSet<E>(val entries: List<E>, val label: String) {
    var valueTextSize = 0f
    var valueTextColor = 0
    var colors: List<Int> = emptyList()

    /** Sets one colour for all entries. */
    var color: Int
        get() = colors.firstOrNull() ?: 0
        set(value) {
            colors = listOf(value)
        }
}
