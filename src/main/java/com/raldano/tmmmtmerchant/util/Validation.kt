/*
 * Small validation helpers for form fields, URLs and response status strings.
 */
package com.raldano.tmmmtmerchant.util

import android.util.Patterns
import android.webkit.URLUtil
import android.widget.EditText
import com.raldano.tmmmtmerchant.warehouse.Constants

/**
 * Always returns false, so a validator can report a field error and fail in one `return
 * field.showError(msg)`.
 */
fun EditText.showError(msg: String): Boolean {
    error = msg
    requestFocus()
    return false
}

fun EditText.isEmpty(): Boolean = text.isEmpty()

fun EditText.isNotEmpty(): Boolean = text.isNotEmpty()



fun isValidUrl(url: String): Boolean {
    // Both checks must pass: URLUtil's scheme check and the WEB_URL pattern.
    return URLUtil.isValidUrl(url)
            && Patterns.WEB_URL.matcher(url).matches()
}

fun String?.isSuccess() = this.equals(Constants.STATUS_SUCCESS, true)
