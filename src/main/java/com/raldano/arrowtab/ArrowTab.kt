package com.raldano.arrowtab

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.raldano.tmmmtmerchant.R

/**
 * A row of tabs with one selected, marked by a small arrow under it. The tabs are the child views
 * given in XML, or else the labels of `app:arrowTabLabels` (a string array). Clicking a tab
 * selects it and tells the listener; setSelection only selects, so restoring a tab in code does
 * not fire the listener again.
 */
class ArrowTab @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    fun interface SelectionListener {
        fun onTabSelected(which: Int)
    }

    private var listener: SelectionListener? = null
    private var selected = 0
    private val arrowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY }
    private val arrowSize = 6 * resources.displayMetrics.density

    init {
        orientation = HORIZONTAL
        setWillNotDraw(false)
        val a = context.obtainStyledAttributes(attrs, R.styleable.ArrowTab)
        a.getTextArray(R.styleable.ArrowTab_arrowTabLabels)?.forEach { label ->
            val pad = (2 * arrowSize).toInt()
            addView(TextView(context).apply { text = label; gravity = Gravity.CENTER; setPadding(pad, pad, pad, pad) },
                    LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        a.recycle()
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        child.setOnClickListener {
            val which = indexOfChild(child)
            setSelection(which)
            listener?.onTabSelected(which)
        }
        showSelection()
    }

    fun setSelection(position: Int, animate: Boolean = false) {
        selected = position
        showSelection()
    }

    fun setSelectionListener(l: SelectionListener) {
        listener = l
    }

    private fun showSelection() {
        for (i in 0 until childCount) {
            getChildAt(i).isSelected = i == selected
            getChildAt(i).alpha = if (i == selected) 1f else 0.5f
        }
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val tab = getChildAt(selected) ?: return
        val x = (tab.left + tab.right) / 2f
        val y = height.toFloat()
        canvas.drawPath(Path().apply {
            moveTo(x - arrowSize, y)
            lineTo(x, y - arrowSize)
            lineTo(x + arrowSize, y)
            close()
        }, arrowPaint)
    }
}
