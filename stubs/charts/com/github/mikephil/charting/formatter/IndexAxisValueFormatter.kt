// Stand-in for MPAndroidChart's IndexAxisValueFormatter (not served here): holds the axis labels, indexed by x value.
package com.github.mikephil.charting.formatter

class IndexAxisValueFormatter(val values: Array<String>)
