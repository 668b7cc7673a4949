package sk.gov.renrilio.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws only the inner lines of a grid, none on its outer edge. As with DividerItemDecoration,
 * VERTICAL (1) draws the lines between rows and HORIZONTAL (0) the lines between columns; add one
 * of each for a full inner grid.
 */
class MiddleDividerItemDecoration(context: Context, private val orientation: Int) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        color = Color.LTGRAY
        strokeWidth = context.resources.displayMetrics.density
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val spanCount = (parent.layoutManager as? GridLayoutManager)?.spanCount ?: 1
        val itemCount = parent.adapter?.itemCount ?: return
        val lastRowStart = (itemCount - 1) / spanCount * spanCount
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            val left = child.left + child.translationX
            val right = child.right + child.translationX
            val top = child.top + child.translationY
            val bottom = child.bottom + child.translationY
            if (orientation == RecyclerView.VERTICAL) {
                if (position < lastRowStart) c.drawLine(left, bottom, right, bottom, paint)
            } else if (position % spanCount != spanCount - 1 && position + 1 < itemCount) {
                c.drawLine(right, top, right, bottom, paint)
            }
        }
    }
}
