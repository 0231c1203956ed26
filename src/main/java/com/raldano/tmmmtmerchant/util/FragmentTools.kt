/*
 * Lets a fragment delegate navigation, progress dialogs, snackbars and resource lookups to its
 * hosting activity, and run fragment transactions on its own fragmentManager with one shared set
 * of slide animations. Most helpers forward to same-named activity extensions, so the fragment
 * must be attached when they are called. The transaction helpers only schedule their change:
 * commit applies it later, not before returning.
 */
package com.raldano.tmmmtmerchant.util

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.net.Uri
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentActivity
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.view.inputmethod.InputMethodManager
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.manager.PermissionManager

/**
 * Each startActivityWithAnimation overload here only forwards to the activity's matching
 * extension, so animation and request handling live there.
 */
fun <T> Fragment.startActivityWithAnimation(clazz: Class<T>, delay: Long) {
    activity.startActivityWithAnimation(clazz, delay)
}

fun <T> Fragment.startActivityWithAnimation(clazz: Class<T>) {
    activity.startActivityWithAnimation(clazz)
}

fun <T> Fragment.startActivityWithAnimation(clazz: Class<T>, requestCode: Int) {
    activity.startActivityWithAnimation(clazz, requestCode)
}

inline fun Fragment.startActivityWithAnimation(intent: Intent) {
    activity.startActivityWithAnimation(intent)
}

fun Fragment.startActivityWithAnimation(intent: Intent, requestCode: Int) {
    activity.startActivityWithAnimation(intent, requestCode)
}

fun Fragment.addFragment(@IdRes container: Int, fragment: Fragment, tag: String? = null) {
    // The four animators are enter, exit, pop enter and pop exit, so forward changes slide left
    // and back-stack pops slide right.
    fragmentManager.beginTransaction()
        .setCustomAnimations(
            R.animator.fragment_slide_left_enter,
            R.animator.fragment_slide_left_exit,
            R.animator.fragment_slide_right_enter,
            R.animator.fragment_slide_right_exit
        )
        .add(container, fragment, fragment.TAG)
        .commit()
}


fun Fragment.replaceFragment(@IdRes container: Int, fragment: Fragment, tag: String? = null) {
    fragmentManager.beginTransaction()
        .setCustomAnimations(
            R.animator.fragment_slide_left_enter,
            R.animator.fragment_slide_left_exit,
            R.animator.fragment_slide_right_enter,
            R.animator.fragment_slide_right_exit
        )
        .replace(container, fragment, fragment.TAG)
        .commit()
}

/**
 * Records the transaction on the back stack under the given tag, so back navigation or
 * popBackStack removes the fragment again with the right-slide pop animations.
 */
fun Fragment.addFragmentWithBackStack(@IdRes container: Int, fragment: Fragment, tag: String? = null) {
    fragmentManager.beginTransaction()
        .setCustomAnimations(
            R.animator.fragment_slide_left_enter,
            R.animator.fragment_slide_left_exit,
            R.animator.fragment_slide_right_enter,
            R.animator.fragment_slide_right_exit
        )
        .addToBackStack(tag)
        .add(container, fragment, fragment.TAG)
        .commit()
}

fun Fragment.replaceFragmentWithBackStack(@IdRes container: Int, fragment: Fragment, tag: String? = null) {
    fragmentManager.beginTransaction()
        .addToBackStack(tag)
        .setCustomAnimations(
            R.animator.fragment_slide_left_enter,
            R.animator.fragment_slide_left_exit,
            R.animator.fragment_slide_right_enter,
            R.animator.fragment_slide_right_exit
        )
        .replace(container, fragment, fragment.TAG)
        .commit()
}

fun <T> Fragment.startActivity(clazz: Class<T>) {
    startActivity(Intent(activity, clazz))
}

/**
 * Each read builds a fresh PermissionManager for this fragment, so keep a reference if one
 * instance must be reused across calls.
 */
val Fragment.permissionManager: PermissionManager
    get() = PermissionManager(this)


fun Fragment.showSomethingWrong() = activity.showSomethingWrong()

fun Fragment.showProgressDialog(
    vararg message: String,
    cancellable: Boolean = false
) {
    // The spread operator passes the message array on as varargs, and cancellable must be named
    // because it follows a vararg parameter.
    activity.showProgressDialog(*message, cancellable = cancellable)
}

fun Fragment.dismissProgress() {
    activity.dismissProgress()
}

fun Fragment.hideKeyboard() {

    // Any exception while looking up the input service or the focused view is printed and
    // swallowed rather than thrown to the caller.
    try {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        if (activity.currentFocus != null)
            imm.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)


    } catch (e: Exception) {
        e.printStackTrace()
    }
}


fun Fragment.popBackStack() {
    fragmentManager.popBackStack()
}

fun Fragment.openUrl(url: String) {
    // Any installed app that handles the URI's scheme opens it, and with none available
    // startActivity throws ActivityNotFoundException.
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

fun Fragment.showPositiveSnackBar(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    activity.showPositiveSnackBar(message, duration)
}

fun Fragment.showPositiveSnackBar(@StringRes message: Int, duration: Int = Snackbar.LENGTH_LONG) {
    activity.showPositiveSnackBar(message, duration)
}

fun Fragment.showNegativeSnackBar(message: String, duration: Int = Snackbar.LENGTH_LONG) {
    activity.showNegativeSnackBar(message, duration)
}

fun Fragment.showNegativeSnackBar(@StringRes message: Int, duration: Int = Snackbar.LENGTH_LONG) {
    // Unlike the positive variant, this resolves the string resource in the fragment and forwards
    // the text overload.
    activity.showNegativeSnackBar(getString(message), duration)
}

fun Fragment.getDrawableById(@DrawableRes id: Int) = ContextCompat.getDrawable(activity, id)

fun Fragment.getColorById(@ColorRes color: Int) = ContextCompat.getColor(activity, color)

fun Fragment.isInternetAvailable() = activity.isInternetAvailable()

/**
 * Casts the host to FragmentActivity, so reading this from a host of any other activity type
 * throws ClassCastException.
 */
val Fragment.supportFragmentManager: FragmentManager
    get() = (activity as FragmentActivity).supportFragmentManager
