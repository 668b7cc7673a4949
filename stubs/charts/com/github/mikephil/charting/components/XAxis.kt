// Stand-in for MPAndroidChart's XAxis (not served here): holds the axis settings a chart is given.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class XAxis {
    enum class XAxisPosition { BOTTOM }

    var valueFormatter: IndexAxisValueFormatter? = null
    var granularity = 1f
    var isGranularityEnabled = false
    /**
     * Starts null here; MPAndroidChart's XAxis defaults to TOP.
     */
    var position: XAxisPosition? = null
}
