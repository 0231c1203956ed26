package com.raldano.tmmmtmerchant.beautify

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.support.v7.widget.AppCompatImageView
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector

/**
 * An ImageView that fits its picture, zooms it with two fingers (1x to 5x) and pans the zoomed
 * picture with one. The picture never leaves a gap at an edge it overflows.
 */
class TouchImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private val zoom = Matrix()
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val factor = (scale * detector.scaleFactor).coerceIn(1f, 5f) / scale
            scale *= factor
            zoom.postScale(factor, factor, detector.focusX, detector.focusY)
            update()
            return true
        }
    })

    init {
        scaleType = ScaleType.MATRIX
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        // Also called by the super constructor, before zoom exists
        @Suppress("SENSELESS_COMPARISON")
        if (zoom != null) {
            zoom.reset()
            scale = 1f
            update()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        update()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                    zoom.postTranslate(event.x - lastX, event.y - lastY)
                    update()
                }
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Carry on panning from the finger that stays down
                val stays = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(stays)
                lastY = event.getY(stays)
                return true
            }
        }
        lastX = event.x
        lastY = event.y
        return true
    }

    /** The fitted picture with the zoom on top, shifted back where it would show a gap. */
    private fun update() {
        val d = drawable ?: return
        if (width == 0 || height == 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        val bounds = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        val m = Matrix()
        m.setRectToRect(RectF(bounds), RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        m.postConcat(zoom)
        m.mapRect(bounds)
        val dx = shift(bounds.left, bounds.right, width.toFloat())
        val dy = shift(bounds.top, bounds.bottom, height.toFloat())
        zoom.postTranslate(dx, dy)
        m.postTranslate(dx, dy)
        imageMatrix = m
    }

    // Centres a span that fits in size, else closes a gap at either end
    private fun shift(start: Float, end: Float, size: Float): Float = when {
        end - start <= size -> (size - (end - start)) / 2 - start
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }
}
