/*
 * Limits typed text to a decimal number by testing what each edit would produce against a pattern.
 */
package com.raldano.tmmmtmerchant.helper

import android.text.InputFilter
import android.text.Spanned

class DecimalFilter(
        private var digitsBeforeDecimalPoint: Int = 6,
        private var digitsAfterDecimalPoint: Int = 2
) : InputFilter {

  override fun filter(
          source: CharSequence,
          start: Int,
          end: Int,
          dest: Spanned,
          dstart: Int,
          dend: Int
  ): CharSequence? {
    val builder = StringBuilder(dest)
    // With the defaults, "123456" plus "7" fails for having seven integer digits; a leading "0"
    // also fails.
    builder.replace(dstart, dend, source.subSequence(start, end).toString())
    if (!builder.toString().matches((
            "(([1-9]{1})([0-9]{0,${digitsBeforeDecimalPoint-1}})?)?(\\.[0-9]{0,${digitsAfterDecimalPoint}})?").toRegex()
            )
    ) {
      // A rejected deletion returns the removed text, which cancels it.
      if (source.isEmpty()) return dest.subSequence(dstart, dend)
      return ""
    }
    // Null keeps the edit as typed.
    return null
  }

}
