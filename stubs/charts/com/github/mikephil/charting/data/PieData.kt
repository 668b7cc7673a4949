// Stand-in for MPAndroidChart's PieData (not served here): holds the data set a PieChart shows and whether values are drawn.
package com.github.mikephil.charting.data

class PieData(val dataSet: PieDataSet) {
    var isDrawValuesEnabled = true
        private set

    fun setDrawValues(enabled: Boolean) {
        isDrawValuesEnabled = enabled
    }
}
