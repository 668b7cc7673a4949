// Stand-in for MPAndroidChart's PieDataSet (not served here): holds the slices and their settings.
package com.github.mikephil.charting.data

class PieDataSet(entries: List<PieEntry>, label: String) : DataSet<PieEntry>(entries, label)
