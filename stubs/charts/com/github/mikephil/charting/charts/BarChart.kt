// Stand-in for MPAndroidChart's BarChart (not served here): holds its data and settings, draws nothing.
package com.github.mikephil.charting.charts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData

/**
 * Draws nothing, unlike MPAndroidChart's BarChart, which renders its bars.
 */
class BarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var data: BarData? = null
    val description = Description()
    val xAxis = XAxis()
}
