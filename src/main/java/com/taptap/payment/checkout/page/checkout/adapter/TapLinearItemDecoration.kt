/*
 * Draws a one-pixel divider under the rows of a vertical list, inset by the list's horizontal
 * padding.
 */
package com.taptap.payment.checkout.page.checkout.adapter

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * A one-pixel line of [color] below each row but the last.
 */
class TapLinearItemDecoration(@ColorInt color: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Reserves one pixel below every row except the last adapter position; with 3 items,
        // positions 0 and 1 get it. A view with NO_POSITION gets none.
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) outRect.bottom = 1
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Draws under each attached child except the last one on screen, going by layout order
        // rather than adapter position.
        for (i in 0 until parent.childCount - 1) {
            val child = parent.getChildAt(i)
            canvas.drawRect(
                parent.paddingLeft.toFloat(), child.bottom.toFloat(),
                (parent.width - parent.paddingRight).toFloat(), child.bottom + 1f, paint
            )
        }
    }
}
