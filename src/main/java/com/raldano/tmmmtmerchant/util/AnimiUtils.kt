/*
 * Builds view entrance and exit effects from Android's view animations and, from Lollipop on,
 * circular reveal animators. circleReveal is the public entry to the reveal: it hides an entering
 * view, optionally waits, then hands off to circleRevealNow, which picks the reveal centre and
 * radius and starts the animator. The other helpers each build one Animation or AnimationSet and
 * start it on the view at once. Most of them set fillAfter, so the final transform or alpha stays
 * on the view after the animation ends, until clearAnimation or another animation replaces it.
 */
package com.raldano.tmmmtmerchant.util

import android.animation.Animator
import android.annotation.SuppressLint
import android.os.Build
import android.view.View
import android.view.ViewAnimationUtils
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

import com.raldano.tmmmtmerchant.enums.Direction
import com.raldano.tmmmtmerchant.enums.Direction.*
import com.raldano.tmmmtmerchant.enums.Visibility
import com.raldano.tmmmtmerchant.enums.Visibility.*
import com.raldano.tmmmtmerchant.helper.MyAnimationListener
import com.raldano.tmmmtmerchant.helper.MyAnimatorListener

import kotlin.math.hypot

@SuppressLint("NewApi")
private fun circleRevealNow(view: View, direction: Direction = Direction.CENTER, enter: Boolean, duration: Long = -1) {
    // These start as the view's centre and are moved to an edge or corner by the direction.
    var cx = view.width / 2
    var cy = view.height / 2
    // The diagonal reaches the far corner from any edge or corner origin. For a 200x100 view from
    // TOP_LEFT, the radius is about 223.6, and from RIGHT (200,50) the farthest corner is only
    // about 206.2 away.
    var finalRadius = hypot(view.width.toDouble(), view.height.toDouble()).toFloat()

    when (direction) {
        // From the centre, half the diagonal is enough. For 200x100 that is hypot(100,50), about
        // 111.8.
        CENTER -> finalRadius = hypot(cx.toDouble(), cy.toDouble()).toFloat()
        RIGHT -> {
            cx = view.width
            cy = view.height / 2
        }
        BOTTOM_RIGHT -> {
            cx = view.width
            cy = view.height
        }
        BOTTOM -> {
            cx = view.width / 2
            cy = view.height
        }
        BOTTOM_LEFT -> {
            cx = 0
            cy = view.height
        }
        LEFT -> {
            cx = 0
            cy = view.height / 2
        }
        TOP_LEFT -> {
            cx = 0
            cy = 0
        }
        TOP -> {
            cx = view.width / 2
            cy = 0
        }
        TOP_RIGHT -> {
            cx = view.width
            cy = 0
        }
    }

    // createCircularReveal throws if the view is not attached; the view is then shown or hidden
    // at once, as the reveal would have left it.
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val anim: Animator =
        if (enter) {
            ViewAnimationUtils.createCircularReveal(view, cx, cy, 0f, finalRadius)
        } else
            ViewAnimationUtils.createCircularReveal(view, cx, cy, finalRadius, 0f)

            if (duration != -1L)
                anim.duration = duration

            // The view must be visible for both an entering and an exiting reveal to be seen; an
            // exiting view is hidden only once the shrink ends.
            view.visible()
            if (!enter) {
                anim.addListener(object : MyAnimatorListener() {
                    override fun onAnimationEnd(animation: Animator?) {
                        view.invisible()
                    }
                })
            }
            anim.start()
        } else
            view.visibility = View.VISIBLE
    } catch (e: Exception) {
        if (enter) view.visible() else view.invisible()
    }

}

/**
 * enter defaults to true and delay to 500 ms.
 */
fun View.circleReveal(direction: Direction = CENTER, enter: Boolean =true, duration: Long = -1, delay: Long = 500) {
    // An entering view is hidden first so it does not show at full size during the delay before
    // the reveal starts.
    if(enter)invisible()
    // With a zero delay the reveal runs straight away on the calling thread.
    if (delay != 0L)
        delayAction(delay) {
            circleRevealNow(this,direction,enter,duration)
        }
    else
        circleRevealNow(this,direction,enter,duration)

}

/**
 * Every branch scales about the view's centre for 300 ms and holds the end scale. GONE and
 * INVISIBLE both shrink from 1 to 0, and VISIBLE grows from 0 to 1. No branch sets the view's
 * visibility property itself.
 */
fun scaleAnimation(view: View, visibility: Visibility, startDelay: Long = 0) {

    when (visibility) {
        GONE -> {
            val anim = ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
            anim.duration = 300
            anim.fillAfter = true
            anim.startOffset = startDelay
            view.startAnimation(anim)
        }
        VISIBLE -> {
            val anim = ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
            anim.duration = 300
            anim.fillAfter = true
            anim.startOffset = startDelay
            view.startAnimation(anim)
        }
        INVISIBLE -> {
            val anim = ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f)
            anim.duration = 300
            anim.fillAfter = true
            anim.startOffset = startDelay
            view.startAnimation(anim)
        }
    }
}


/**
 * Slides the view up from one view-height below its place while fading it in. clearAnimation first
 * drops any running or held animation so the two do not mix.
 */
fun View.animateViewFromBottom(duration: Long = 700) {
    clearAnimation()
    visible()
    val animationSet = AnimationSet(true)
    animationSet.duration = duration
    animationSet.interpolator = AccelerateDecelerateInterpolator()
    // Y moves from height to 0. For a 120 px tall view it starts 120 px lower and ends in place.
    animationSet.addAnimation(TranslateAnimation(0f, 0f, height.toFloat(), 0f))
    animationSet.addAnimation(AlphaAnimation(0f, 1f))
    animationSet.fillAfter =true
    startAnimation(animationSet)
}

/**
 * Does the same as animateViewFromBottom with a fixed 700 ms, but it starts one view-height above,
 * at -height.
 */
fun View.animateViewFromTop() {
    clearAnimation()
    visible()
    val animationSet = AnimationSet(true)
    animationSet.duration = 700
    animationSet.interpolator = AccelerateDecelerateInterpolator()
    animationSet.addAnimation(TranslateAnimation(0f, 0f, - height.toFloat(), 0f))
    animationSet.addAnimation(AlphaAnimation(0f, 1f))
    animationSet.fillAfter =true
    startAnimation(animationSet)
}

/**
 * Fades the view out while moving it down by its own height. The view then has its held transform
 * cleared and is made gone.
 */
fun View.hideFromTop(duration : Long = 700) {
    val animationSet = AnimationSet(true)
    animationSet.duration = duration
    animationSet.interpolator = AccelerateDecelerateInterpolator()
    animationSet.addAnimation(AlphaAnimation(1f, 0f))
    animationSet.addAnimation(TranslateAnimation(0f, 0f, 0f, height.toFloat()))
    animationSet.setAnimationListener(object : MyAnimationListener() {
        override fun onAnimationEnd(animation: Animation?) {
            // Clearing first removes the filled end transform, so the view has no leftover offset
            // if it is later shown without an animation.
            this@hideFromTop.clearAnimation()
            this@hideFromTop.gone()
        }
    })
    animationSet.fillAfter = true
    // Only a currently visible view is animated; otherwise the call does nothing.
    if(visibility == View.VISIBLE)
        startAnimation(animationSet)
}

/**
 * Rotates once about the view's centre and holds the end angle.
 */
fun View.rotate(fromDegrees : Float, toDegrees : Float, duration: Long = 300) {
    val rotateAnimation = RotateAnimation(
        fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f)
    rotateAnimation.fillAfter = true
    rotateAnimation.duration = duration
    startAnimation(rotateAnimation)

}

/**
 * The rotation is wrapped in an AnimationSet whose LinearInterpolator is shared with the child,
 * giving a constant speed.
 */
fun View.rotate(fromDegrees : Float, toDegrees : Float, duration: Long = 300, repeat: Boolean = true, interpolator: Interpolator = LinearInterpolator()) {

    val animation = AnimationSet(true)
    animation.interpolator = LinearInterpolator() // for smooth animation
    val rotateAnimation = RotateAnimation(
        fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,0.5f)
    rotateAnimation.fillAfter = true
    rotateAnimation.duration = duration
    // With repeat, the rotation restarts from fromDegrees without end, for example a spinner going
    // from 0 to 360, until the animation is cleared or replaced.
    if(repeat) {
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.repeatMode = Animation.RESTART
    }
    animation.addAnimation(rotateAnimation)
    startAnimation(animation)
}
/**
 * Animates alpha from 0 to 1 and holds it. The view's own alpha property is not changed.
 */
fun View.fadeIn(duration: Long = 500) {

    val animation = AlphaAnimation(0f, 1f)
    animation.duration = duration
    animation.fillAfter = true
    startAnimation(animation)
}

/**
 * Animates alpha from 1 to 0 and holds it, so the view stays unseen but keeps its visibility and
 * its layout space.
 */
fun View.fadeOut(duration: Long = 500) {

    val animation = AlphaAnimation(1f, 0f)
    animation.duration = duration
    animation.fillAfter = true
    startAnimation(animation)

}
