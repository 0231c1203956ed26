/*
 * Draws a divider drawable under each visible RecyclerView child except the last, spanning the
 * parent's width inside its padding plus extra left and right insets passed through toPixel; a
 * null drawable draws nothing.
 */
package com.raldano.tmmmtmerchant.beautify

import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView

import com.raldano.tmmmtmerchant.util.toPixel

class DividerItemDecorator(private val divider: Drawable?,
                           private val paddingLeft: Int = 0,
                           private val paddingRight: Int = 0) : RecyclerView.ItemDecoration() {

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
        if (divider == null) return

        val left = parent.paddingLeft + paddingLeft.toPixel()
        val right = parent.width - parent.paddingRight - paddingRight.toPixel()

        // No divider is drawn below the last child
        val childCount = parent.childCount
        for (i in 0..childCount - 2) {
            val child = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams

            // Example: a child with bottom 200 and bottomMargin 4 and a drawable of intrinsic
            // height 2 gets a divider from 204 to 206.
            val top = child.bottom + params.bottomMargin
            val bottom = top + divider.intrinsicHeight

            divider.setBounds(left, top, right, bottom)
            divider.draw(c)
        }
    }
}
