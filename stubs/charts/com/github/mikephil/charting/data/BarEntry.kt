// Stand-in for MPAndroidChart's BarEntry (not served here): one bar's x and y values.
package com.github.mikephil.charting.data

class BarEntry(val x: Float, val y: Float)
