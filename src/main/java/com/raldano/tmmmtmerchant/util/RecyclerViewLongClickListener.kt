/*
 * Turns raw touches on a RecyclerView into per-item tap and long-press callbacks by feeding
 * intercepted events to a GestureDetector. A tap is reported from onInterceptTouchEvent when the
 * detector returns true for an event. A long press is reported later from the detector's own
 * onLongPress callback, which looks up the child under the press point.
 */
package com.raldano.tmmmtmerchant.util

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

class RecyclerViewLongClickListener(context: Context, recyclerView: RecyclerView,
                                    private val mListener: OnItemClickListener?) : RecyclerView.OnItemTouchListener {

    private val mGestureDetector: GestureDetector

    init {
        mGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {

            // Returning true makes the detector's onTouchEvent return true for the finger-up event
            // of a tap, which is what triggers onItemClick.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                val child = recyclerView.findChildViewUnder(e.x, e.y)

                if (child != null && mListener != null) {
                    mListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child))
                }
            }
        })
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
        fun onItemLongClick(view: View?, position: Int)
    }

    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(e.x, e.y)
        // The short-circuit means the detector never sees events over empty space or when there is
        // no listener.
        if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            mListener.onItemClick(child, rv.getChildAdapterPosition(child))
        }
        // Always returning false leaves the gesture to the RecyclerView, so scrolling and child
        // views still receive touches.
        return false
    }


    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
