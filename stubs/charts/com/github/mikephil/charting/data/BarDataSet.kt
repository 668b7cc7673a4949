// Stand-in for MPAndroidChart's BarDataSet (not served here): holds the bars and their settings.
package com.github.mikephil.charting.data

class BarDataSet(entries: List<BarEntry>, label: String) : DataSet<BarEntry>(entries, label)
