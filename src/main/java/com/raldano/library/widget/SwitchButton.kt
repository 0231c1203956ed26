package com.raldano.library.widget

import android.content.Context
import android.support.v7.widget.SwitchCompat
import android.util.AttributeSet

/**
 * An on/off toggle for layouts (checked state, enabled state and change listener as in any
 * CompoundButton).
 */
class SwitchButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwitchCompat(context, attrs)
