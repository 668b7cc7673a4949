// Stand-in for MPAndroidChart's BarData (not served here): holds the data set a BarChart shows.
package com.github.mikephil.charting.data

class BarData(val dataSet: BarDataSet)
