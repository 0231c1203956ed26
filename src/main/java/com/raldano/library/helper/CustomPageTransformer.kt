package com.raldano.library.helper

import android.support.v4.view.ViewPager
import android.view.View

class CustomPageTransformer : ViewPager.PageTransformer {

    private var viewPager: ViewPager? = null

    override fun transformPage(view: View, position: Float) {

        // The parent is looked up once, on the first call, and kept for later frames.
        if (viewPager == null) viewPager = view.parent as ViewPager

        // Shrink pages as they move away from the centre
        view.scaleY = 1 - Math.abs(position)
        // Scale follows distance from centre: position 0 gives 1, position 0.5 gives 0.5, and a
        // full page away (±1) gives 0.
        view.scaleX = 1 - Math.abs(position)
    }
}
