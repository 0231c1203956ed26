/*
 * Extension helpers for Android activities and contexts: they launch screens with slide
 * transitions, swap fragments, show or hide the keyboard, show one progress dialog and colored
 * snackbars, and manage the app language and logout. The chosen language is stored through
 * PreferenceManager. configureAppLanguage reads it, falls back to the device locale or English,
 * and changeAppLanguage saves the result and pushes it into the default Locale and the resource
 * configuration. The logout paths clear stored data and, unless the stored background state is
 * true, restart AuthenticationActivity with a cleared task.
 */
package com.raldano.tmmmtmerchant.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.design.widget.BaseTransientBottomBar
import android.support.design.widget.Snackbar
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.view.inputmethod.InputMethodManager

import com.orhanobut.logger.Logger
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.AuthenticationActivity
import com.raldano.tmmmtmerchant.application.MyApplication
import com.raldano.tmmmtmerchant.beautify.UltimateDialog
import com.raldano.tmmmtmerchant.db.deleteAllObjectsFromDB
import com.raldano.tmmmtmerchant.db.deleteObjectFromDB
import com.raldano.tmmmtmerchant.db.getBackgroundStateFromDB
import com.raldano.tmmmtmerchant.db.UserDbModel
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.manager.PreferenceManager

import java.util.Locale

import sa.raldano.pushservice.manager.SocketManager

/**
 * Initialized from MyApplication.globalContext when this file's top-level code is first loaded, so
 * the application must have set that value before any function here is called.
 */
@SuppressLint("StaticFieldLeak")
private val globalContext: Context = MyApplication.globalContext

/**
 * Forward transition: the new screen slides in from the right and the current one slides out to
 * the left; overridePendingTransition has to follow the start call to apply to it.
 */
fun <T> Activity.startActivityWithAnimation(clazz: Class<T>) {
    val intent = Intent(this, clazz)
    startActivity(intent)
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
}

fun <T> Activity.startActivityWithAnimation(clazz: Class<T>, requestCode: Int) {
    val intent = Intent(this, clazz)
    startActivityForResult(intent, requestCode)
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
}

/**
 * Hands the plain one-argument launch to delayAction with the given delay instead of starting the
 * activity at once.
 */
fun <T> Activity.startActivityWithAnimation(clazz: Class<T>, delay: Long) {
    delayAction(delay) {
        this.startActivityWithAnimation(clazz)
    }
}

fun Activity.startActivityWithAnimation(intent: Intent) {
    startActivity(intent)
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
}

fun Activity.startActivityWithAnimation(intent: Intent, requestCode: Int) {
    startActivityForResult(intent, requestCode)
    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
}

/**
 * Reverse of the forward animations, so the closing screen leaves to the right and the previous
 * one returns from the left.
 */
fun Activity.backWithAnimation() {
    onBackPressed()
    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
}

/**
 * The tag parameter only names the back-stack entry; the fragment itself is registered under
 * fragment.TAG, which is what findFragmentByTag lookups match. The four animations are enter,
 * exit, popEnter and popExit.
 */
fun Activity.replaceFragmentWithBackStack(@IdRes container: Int, fragment: Fragment, tag: String? = null) {
    fragmentManager.beginTransaction().addToBackStack(tag).setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit).replace(container, fragment, fragment.TAG).commit()
}


fun Activity.addFragmentWithBackStack(@IdRes container: Int, fragment: Fragment, tag: String? = null) {
    fragmentManager.beginTransaction().setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit).addToBackStack(tag).add(container, fragment, fragment.TAG).commit()
}


/**
 * No back-stack entry is added, so a back press will not undo this add, and tag is unused.
 */
fun Activity.addFragment(@IdRes container: Int, fragment: Fragment, tag: String? = null) {
    fragmentManager.beginTransaction().setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit).add(container, fragment, fragment.TAG).commit()
}

fun Activity.replaceFragment(@IdRes container: Int, fragment: Fragment, tag: String? = null) {
    fragmentManager.beginTransaction().setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit).replace(container, fragment, fragment.TAG).commit()
}

/**
 * Same as the platform version but for support-library fragments through supportFragmentManager;
 * tag is unused.
 */
fun FragmentActivity.replaceFragment(@IdRes container: Int, fragment: android.support.v4.app.Fragment, tag: String? = null) {
    supportFragmentManager.beginTransaction().setCustomAnimations(R.animator.fragment_slide_left_enter, R.animator.fragment_slide_left_exit, R.animator.fragment_slide_right_enter, R.animator.fragment_slide_right_exit).replace(container, fragment, fragment.TAG).commit()
}

fun Context.getColorById(@ColorRes color: Int) = ContextCompat.getColor(this, color)

/**
 * Returns false when there is no active network (activeNetworkInfo is null), and true while the
 * network is connected or still connecting.
 */
fun Context.isInternetAvailable(): Boolean =
        (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
                .activeNetworkInfo
                ?.isConnectedOrConnecting ?: false

fun Activity.hideKeyboard() {
    try {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // When nothing has focus the token is null. Any failure is ignored, so the call simply
        // leaves the keyboard as it was.
        imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
    } catch (ex: Exception) {
    }
}

fun Activity.showKeyboard() {
    try {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // toggleSoftInput toggles, so calling this while the keyboard is already visible hides it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
    } catch (ex: Exception) {
    }

}

fun <T> Activity.startActivity(clazz: Class<T>) = startActivity(Intent(this, clazz))

fun getGlobalContext(): Context {
    return globalContext
}

/**
 * The default message is read from resources on each call. A dialog is shown only if none is found
 * under UltimateDialog.TAG, which keeps repeated calls from stacking dialogs.
 */
fun Activity.showProgressDialog(vararg message: String = arrayOf(this.getString(R.string.msg_please_wait)), cancellable: Boolean = false) {
    val fragment: Fragment? = fragmentManager.findFragmentByTag(UltimateDialog.TAG)
    if (fragment == null) {
        UltimateDialog().setMessage(*message).apply {
            this.setCancelable(cancellable)
            show(this@showProgressDialog.fragmentManager, UltimateDialog.TAG)
        }
    }
}

/**
 * dismissAllowingStateLoss lets this run after the state has been saved without throwing; it does
 * nothing when no dialog is found.
 */
fun Activity.dismissProgress() {
    (fragmentManager.findFragmentByTag(UltimateDialog.TAG) as UltimateDialog?)?.dismissAllowingStateLoss()
}

/**
 * Runs the block only when the stored language is English and returns whether it ran, so calls can
 * be chained with the Arabic variant.
 */
inline fun Context.ifCurrentLanguageEnglish(block: () -> Unit): Boolean {
    if (getCurrentLanguage() == Language.English) {
        block()
        return true
    }
    return false
}

inline fun Context.ifCurrentLanguageArabic(block: () -> Unit): Boolean {
    if (getCurrentLanguage() == Language.ARABIC) {
        block()
        return true
    }
    return false
}

/**
 * Reads through a new PreferenceManager built on each call.
 */
fun Context.getCurrentLanguage(): Language {
    return getPreferenceManager().language
}

fun Context.openUrl(url: String) {
    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

fun Activity.showNegativeSnackBar(message: String, @BaseTransientBottomBar.Duration duration: Int = Snackbar.LENGTH_LONG) {
    // The snackbar is anchored to the activity's root content view; the negative and positive
    // versions differ only in their red or green background.
    Snackbar.make(findViewById(android.R.id.content), message, duration)
            .setBackgroundColor(getColorById(R.color.red_600))
            .setTextColor(getColorById(R.color.white))
            .setMaxLines()
            .show()
}

fun Activity.showNegativeSnackBar(@StringRes message: Int, @BaseTransientBottomBar.Duration duration: Int = Snackbar.LENGTH_LONG) {
    showNegativeSnackBar(getString(message), duration)
}

fun Activity.showPositiveSnackBar(message: String, @BaseTransientBottomBar.Duration duration: Int = Snackbar.LENGTH_LONG) {
    Snackbar.make(findViewById(android.R.id.content), message, duration)
            .setBackgroundColor(getColorById(R.color.green_600))
            .setTextColor(getColorById(R.color.white))
            .setMaxLines()
            .show()
}

fun Activity.showPositiveSnackBar(@StringRes message: Int, @BaseTransientBottomBar.Duration duration: Int = Snackbar.LENGTH_LONG) {
    showPositiveSnackBar(getString(message), duration)
}

fun Activity.showSomethingWrong() {
    showNegativeSnackBar(R.string.toast_something_wrong)
}

fun Activity.getDrawableById(@DrawableRes id: Int): Drawable? {
    return ContextCompat.getDrawable(this, id)
}

/**
 * Saves the language first, so configureAppLanguage sees a defined value and applies it.
 */
fun Context.changeLanguageAndLocale(language: Language) {
    getPreferenceManager().changeLanguage(language)
    configureAppLanguage()
}

fun Context.configureAppLanguage() {
    val currentLocale = getCurrentLocale()
    val userSelectedLanguage = getPreferenceManager().language
    Logger.i("User Selected language: ${userSelectedLanguage}")
    // Example: nothing is stored yet, and Language.getLanguage returns UNDEFINED for the device
    // language code, so English is applied. changeAppLanguage also saves that choice, so the next
    // run takes the first branch.
    if (userSelectedLanguage != Language.UNDEFINED) {
        changeAppLanguage(userSelectedLanguage)
    } else {
        // Fall back to English when the device locale is not a supported language
        if (Language.getLanguage(currentLocale.language) == Language.UNDEFINED) {
            changeAppLanguage(Language.English)
        } else {
            changeAppLanguage(Language.getLanguage(currentLocale.language))
        }
    }
    Logger.i("App Language: ${getCurrentLocale().language}, App Locale: ${Locale.getDefault().language}")

}

/**
 * Saves the language again, sets the JVM default Locale, then writes the locale into the resource
 * configuration. The context returned by createConfigurationContext is not kept; resources change
 * through updateConfiguration.
 */
private fun Context.changeAppLanguage(language: Language) {
    getPreferenceManager().changeLanguage(language)
    val locale = Locale(language.code)
    Locale.setDefault(locale)
    val config = resources.configuration
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        config.setLocale(locale)
    else
        config.locale = locale
    createConfigurationContext(config)
    resources.updateConfiguration(config, resources.displayMetrics)
}

fun Context.getCurrentLocale(): Locale {
    val currentLocale: Locale
    // From API 24 on, the first entry of the locale list is used; older versions read the single
    // locale field.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        currentLocale = resources.configuration.locales[0]
    else
        currentLocale = resources.configuration.locale
    return currentLocale
}

/**
 * finish runs after the cleanup, so the current screen closes even when the login screen is not
 * started.
 */
fun Activity.logout() {
    actionLogout()
    finish()
}

private fun Context.actionLogout() {
    // Order: delete every stored object, clear the socket data, then navigate. An exception skips
    // the remaining steps and is only printed; for example, if the deletion throws, the socket
    // data stays and no navigation happens.
    try {
        deleteAllObjectsFromDB()
        SocketManager.clearData()
        if (!getBackgroundStateFromDB())
            startActivity(Intent(this, AuthenticationActivity::class.java).addClearTaskFlag())
    } catch (ex: Exception) {
        ex.printStackTrace()
    }
}

/**
 * Deletes only the user model, not every object, and leaves the socket data alone; with no try
 * block, exceptions reach the caller.
 */
fun Context.logoutFromBackground() {
    deleteObjectFromDB(UserDbModel::class.java)
    if (!getBackgroundStateFromDB())
        startActivity(Intent(this, AuthenticationActivity::class.java).addClearTaskFlag())
}

/**
 * Returns a new PreferenceManager on every call instead of a shared one.
 */
fun Context.getPreferenceManager() = PreferenceManager(this)
