// Stand-in for MPAndroidChart's PieChart (not served here): holds its data, draws nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.data.PieData

/**
 * Draws nothing, unlike MPAndroidChart's PieChart.
 */
class PieChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var data: PieData? = null
}
