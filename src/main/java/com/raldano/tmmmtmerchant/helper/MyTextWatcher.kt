/*
 * Gives each TextWatcher callback an empty body, so subclasses override only the callbacks they
 * need.
 */
package com.raldano.tmmmtmerchant.helper

import android.text.Editable
import android.text.TextWatcher

open class MyTextWatcher : TextWatcher {
  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
  }
  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
  }
  override fun afterTextChanged(s: Editable) {
  }
}
