/*
 * Kotlin extension functions that shorten common Android view chores: styling a Snackbar, reading
 * and watching EditText text, switching visibility and enabled state, wiring RecyclerView,
 * ViewPager and Spinner, and tinting ImageViews from color strings. Each acts only on its receiver
 * and keeps no state between calls, and the Snackbar ones return the same Snackbar so they can be
 * chained before show().
 */
package com.raldano.tmmmtmerchant.util

import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.support.annotation.ColorInt
import android.support.design.internal.BottomNavigationItemView
import android.support.design.internal.BottomNavigationMenuView
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.Snackbar
import android.support.v4.view.ViewPager
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.helper.MyPageChangeListener
import com.raldano.tmmmtmerchant.helper.MyTextWatcher

/**
 * Finds the message TextView by the design library's snackbar_text id inside the Snackbar's view
 * and recolors only that text.
 */
fun Snackbar.setTextColor(@ColorInt color: Int): Snackbar {
    view.findViewById<TextView>(R.id.snackbar_text).apply {
        setTextColor(color)
    }
    return this
}

fun Snackbar.setMaxLines(maxLines: Int = 5): Snackbar {
    view.findViewById<TextView>(R.id.snackbar_text).apply {
        this.maxLines = maxLines
    }
    return this
}

fun Snackbar.setBackgroundColor(@ColorInt color: Int): Snackbar {
    view.setBackgroundColor(color)
    return this
}

/**
 * Forwards only afterTextChanged, passing the whole current text as a String; each call adds
 * another watcher, so calling it twice fires the callback twice per edit.
 */
fun EditText.afterTextChangeListener(text: (String) -> Unit) {
    this.addTextChangedListener(object : MyTextWatcher() {
        override fun afterTextChanged(s: Editable) {
            text.invoke(s.toString())
        }
    })
}

fun EditText.getString(): String {
    return this.text.toString()
}

/**
 * Throws NumberFormatException when the field is empty or holds text like 12a, while 12.5 gives
 * 12.5.
 */
fun EditText.toDouble(): Double {
    return this.text.toString().toDouble()
}


/**
 * Calls lock() before and release() after setting the text, so the change happens between those
 * two calls on the given Lock.
 */
fun EditText.setText(lock: Lock, text: CharSequence?) {
    lock.lock()
    this.setText(text)
    lock.release()
}

fun EditText.clear(){
    this.text.clear()
}

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

/**
 * Returns false for both INVISIBLE and GONE.
 */
fun View.isVisible(): Boolean{
    return this.visibility == View.VISIBLE
}

@SuppressLint("RestrictedApi")
fun BottomNavigationView.disableShiftMode() {
    // The cast sits outside the try, so a first child that is not a BottomNavigationMenuView
    // throws to the caller. Inside, reflection turns off the private mShiftingMode flag and then
    // restores the field's accessibility; if the field is absent, the exception ends the work and
    // the items keep their shifting.
    val menuView = this.getChildAt(0) as BottomNavigationMenuView
    try {
        val shiftingMode = menuView.javaClass.getDeclaredField("mShiftingMode")
        shiftingMode.isAccessible = true
        shiftingMode.setBoolean(menuView, false)
        shiftingMode.isAccessible = false
        for (i in 0 until menuView.childCount) {
            val item = menuView.getChildAt(i) as BottomNavigationItemView
            item.setShifting(false)
            // set once again checked value, so view will be updated
            item.setChecked(item.itemData.isChecked)
        }
    } catch (e: Exception) {

    }
}


fun RecyclerView.setupWithLinearLayoutManager(adapter: RecyclerView.Adapter<*>, config: ((RecyclerView) -> Unit)? = null) {
    this.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
    this.itemAnimator = DefaultItemAnimator()
    // Runs before the adapter is set, so config can change the list before items are first bound.
    config?.invoke(this)
    this.adapter = adapter
}

private inline fun <reified T : RecyclerView.ViewHolder> RecyclerView.findViewHolderAtAdapterPosition(position: Int): T? {
    return findViewHolderForAdapterPosition(position) as? T
}

fun ViewPager.onPageChangeListener(listener: (Int) -> Unit) {
    this.addOnPageChangeListener(object : MyPageChangeListener() {
        override fun onPageSelected(position: Int) {
            listener.invoke(position)
        }
    })
}

/**
 * SRC_IN keeps the image's alpha and replaces its color, so #FF0000 turns an opaque icon solid
 * red; parseColor throws IllegalArgumentException on an unknown string.
 */
fun ImageView.setSvgColorFilter(color: String) {
    this.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_IN)
}

/**
 * MULTIPLY scales each pixel's channels by the color, so white areas take the color and dark areas
 * stay dark.
 */
fun ImageView.setColorFilter(color: String) {
    this.setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY)
}

/**
 * Throws if layoutParams is not a MarginLayoutParams.
 */
fun View.marginParams(): ViewGroup.MarginLayoutParams {
    return this.layoutParams as ViewGroup.MarginLayoutParams
}

fun Spinner.setUp(array : Array<String>){
    val spinnerArrayAdapter = ArrayAdapter(this.context, android.R.layout.simple_spinner_item, array)
    spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    this.adapter = spinnerArrayAdapter
}
