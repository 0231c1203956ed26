/*
 * Open class with empty bodies for the three animation callbacks, so a subclass overrides only
 * what it needs.
 */
package com.raldano.tmmmtmerchant.helper

import android.view.animation.Animation

open class MyAnimationListener : Animation.AnimationListener {
  override fun onAnimationStart(animation: Animation?) {

  }
  override fun onAnimationEnd(animation: Animation?) {

  }
  override fun onAnimationRepeat(animation: Animation?) {

  }
}
