// Stand-in for MPAndroidChart's chart Description (not served here): holds whether it is shown.
package com.github.mikephil.charting.components

class Description {
    var isEnabled = true
}
