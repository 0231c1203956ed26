/*
 * Shows a horizontally paged carousel of drawable images, in which the current page sits between
 * partly visible neighbours that shrink with their distance from the centre. Construction installs
 * CustomPageTransformer for the scaling and turns off child clipping so neighbours can draw
 * outside their own bounds. onMeasure fixes the height to the tallest page and derives a negative
 * page margin from the measured width, which pulls the neighbours into view. setAdapter keeps
 * every page instantiated, and CarouselViewAdapter inflates one image page for each DrawableItem.
 */
package com.raldano.library.widget

import android.content.Context
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.raldano.tmmmtmerchant.R
import com.raldano.library.helper.CustomPageTransformer

class CarouselPicker(
    context: Context,
    attrs: AttributeSet? = null
) : RtlViewPager(context, attrs) {

    init {
        init()
    }

    private fun init() {
        setPageTransformer(false, CustomPageTransformer())
        clipChildren = false
        fadingEdgeLength = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is fixed to the tallest child
        var maxChildHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // Each child keeps the pager's width spec but gets an unspecified height, so it
            // reports its natural height.
            child.measure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val h = child.measuredHeight
            if (h > maxChildHeight) maxChildHeight = h
        }
        // With no children the maximum stays 0, so the pager is measured 0 pixels tall.
        val height = View.MeasureSpec.makeMeasureSpec(maxChildHeight, View.MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, height)

        // Negative margin lets neighbouring pages show beside the current one
        pageMargin = (-measuredWidth / 1.4f).toInt()
    }

    override fun setAdapter(adapter: PagerAdapter?) {
        super.setAdapter(adapter)
        // Keeping as many off-screen pages as there are items keeps each page attached, so
        // neighbours are already laid out when they peek in; for 5 items the limit is 5.
        offscreenPageLimit = adapter!!.count
    }

    class CarouselViewAdapter(private val context: Context, private val items: List<DrawableItem>) : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the inflated view itself as the page key, so identity is the
            // match.
            return view === `object`
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = LayoutInflater.from(context).inflate(R.layout.model_carousel_picker_container, container, false)
            // The drawable resource of the item at this position fills the page's image view.
            view.findViewById<ImageView>(R.id.uiIvImage).setImageDrawable(ContextCompat.getDrawable(context,items[position].drawable))
            container.addView(view)
            return view
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)

        }

    }

    class DrawableItem(@DrawableRes val drawable: Int)

}
