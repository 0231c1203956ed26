package com.raldano.tmmmtmerchant.util

import android.content.Context
import android.widget.EditText
import com.raldano.tmmmtmerchant.manager.PreferenceManager

// Property and function spellings of existing helpers, as their callers write them.
val Context.preferenceManager: PreferenceManager
    get() = getPreferenceManager()

val EditText.string: String
    get() = getString()

fun getDeviceInfo() = deviceInfo

fun getTAG(any: Any) = any.TAG
