/*
 * Implements each ViewPager page-change callback as doing nothing, so a subclass overrides only
 * the callbacks it needs.
 */
package com.raldano.tmmmtmerchant.helper

import android.support.v4.view.ViewPager

open class MyPageChangeListener : ViewPager.OnPageChangeListener {
  override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
  }
  override fun onPageSelected(position: Int) {
  }
  override fun onPageScrollStateChanged(state: Int) {
  }
}
