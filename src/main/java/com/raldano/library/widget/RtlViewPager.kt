/*
 * Builds the pager's adapter chain: setAdapter wraps the given adapter in Mirrored only when the
 * layout is right-to-left at that moment, and Mirrored passes each call on to the inner adapter
 * with the position flipped. Change notices from the inner adapter travel back out through
 * Mirrored's observer, because the pager listens only to the wrapper. The direction is read once
 * per setAdapter, so a later change of layout direction keeps the current wrapping until the
 * adapter is set again.
 */
package com.raldano.library.widget

import android.content.Context
import android.database.DataSetObserver
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * A ViewPager that, in a right-to-left layout, lays the adapter's pages out in mirrored order and
 * starts on the adapter's first page, now the rightmost. The pager's own positions (current item,
 * page listeners) count from the left.
 */
open class RtlViewPager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    override fun setAdapter(adapter: PagerAdapter?) {
        val rtl = adapter != null && resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
        super.setAdapter(if (rtl) Mirrored(adapter!!) else adapter)
        // This must follow super.setAdapter so the item is set on the wrapped adapter; pager
        // position count - 1 flips to the inner adapter's position 0.
        if (rtl) setCurrentItem(adapter!!.count - 1, false)
    }

    private class Mirrored(private val inner: PagerAdapter) : PagerAdapter() {
        init {
            // Without this relay, notifyDataSetChanged on the inner adapter would never reach the
            // pager.
            inner.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() = notifyDataSetChanged()
            })
        }

        /**
         * Uses the count at call time; with 5 pages, 0 maps to 4, 4 to 0, and 2 stays 2.
         */
        private fun flip(position: Int) = count - 1 - position

        override fun getCount() = inner.count

        override fun isViewFromObject(view: View, `object`: Any) = inner.isViewFromObject(view, `object`)

        override fun instantiateItem(container: ViewGroup, position: Int) = inner.instantiateItem(container, flip(position))

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) = inner.destroyItem(container, flip(position), `object`)

        override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) = inner.setPrimaryItem(container, flip(position), `object`)

        override fun startUpdate(container: ViewGroup) = inner.startUpdate(container)

        override fun finishUpdate(container: ViewGroup) = inner.finishUpdate(container)

        /**
         * The negative answers POSITION_UNCHANGED (-1) and POSITION_NONE (-2) pass through
         * untouched; only real positions are flipped.
         */
        override fun getItemPosition(`object`: Any) = inner.getItemPosition(`object`).let { if (it >= 0) flip(it) else it }
    }
}
