/*
 * Open class with empty bodies for all four Animator callbacks, so a subclass overrides only the
 * events it handles.
 */
package com.raldano.tmmmtmerchant.helper

import android.animation.Animator

open class MyAnimatorListener:Animator.AnimatorListener {

  override fun onAnimationCancel(animation: Animator?) {
  }

  override fun onAnimationEnd(animation: Animator?) {
  }

  override fun onAnimationStart(animation: Animator?) {
  }

  override fun onAnimationRepeat(animation: Animator?) {
  }
}
