/*
 * Attaches per-item listeners as the RecyclerView attaches each child, instead of keeping one
 * listener on the list.
 */
package com.raldano.tmmmtmerchant.util

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Sets the click and long-click listeners on each item view the RecyclerView attaches, and hands
 * them the item's adapter position.
 */
class RecyclerItemClickListener(
    private val recyclerView: RecyclerView,
    private val onClick: OnClickListener?,
    private val onLongClick: OnLongClickListener?
) : RecyclerView.OnChildAttachStateChangeListener {

    interface OnClickListener {
        fun onItemClick(position: Int, view: View)
    }

    interface OnLongClickListener {
        fun onItemLongClick(position: Int, view: View)
    }

    override fun onChildViewAttachedToWindow(view: View) {
        // The position is looked up at click time, not at attach, so it follows moved items; it
        // can be NO_POSITION (-1) for a view no longer bound.
        onClick?.let { view.setOnClickListener { v -> it.onItemClick(recyclerView.getChildAdapterPosition(v), v) } }
        onLongClick?.let {
            view.setOnLongClickListener { v ->
                it.onItemLongClick(recyclerView.getChildAdapterPosition(v), v)
                // Returning true consumes the long press, so no click follows it.
                true
            }
        }
    }

    /**
     * Nothing is removed here; a reattached view simply gets new listeners that replace the old
     * ones.
     */
    override fun onChildViewDetachedFromWindow(view: View) {
    }
}
