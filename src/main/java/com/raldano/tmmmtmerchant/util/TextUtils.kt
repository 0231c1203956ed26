/*
 * Formats numbers and distances with a dot decimal separator, animates a number shown in a
 * TextView, and sets text gravity. Gravity is set by comparing the app language with whether the
 * text's first character is in a fixed list of Basic Latin letter and digit code points.
 */
package com.raldano.tmmmtmerchant.util

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.text.Editable
import android.view.Gravity
import android.widget.TextView
import com.raldano.tmmmtmerchant.enums.Language
import java.util.Locale

/**
 * Locale.ENGLISH keeps "." as the separator, so 3.14159 gives "3.14" on every device locale.
 */
fun <T : Number> T.formatDecimal() = String.format(Locale.ENGLISH, "%.2f", this)

fun <T : Number> T.formatDouble() = String.format(Locale.ENGLISH, "%.2f", this).toDouble()

@SuppressLint("SetTextI18n")
fun TextView.counterAnimation(initial: Float, finalValue: Float, suffixString: String = "", animDuration: Long = 700) {
    val animator = ValueAnimator.ofFloat(initial, finalValue)
    animator.duration = animDuration
    // Each frame shows two decimals, a space and the suffix, so an empty suffix leaves a trailing
    // space.
    animator.addUpdateListener { animation -> this@counterAnimation.text = "${String.format(Locale.ENGLISH, "%.2f", animation.animatedValue)} $suffixString" }
    animator.start()
}


/**
 * Values up to 999 are truncated to whole metres, so 999.7 gives "999m". Larger values are shown
 * in kilometres, so 1500 gives "1.50Km".
 */
fun <T : Number> T.formatDistance() = if (this.toDouble() <= 999)
    "${this.toInt()}m"
else {
    "${String.format(Locale.ENGLISH, "%.2f", this.toDouble() / 1000)}Km"
}

/**
 * Only the first non-blank character is checked, and blank text counts as English. For example,
 * 'a' becomes "0061", and the regex amounts to a plain substring search of the list.
 */
fun CharSequence.isEnglish(): Boolean {
    if (this.trim().isEmpty()) return true


    val englishUnicodeList = getEnglishUnicodeList()
    val current = String.format("%04x", this.trim()[0].code).uppercase()

    return "(.*)$current(.*)".toRegex().containsMatchIn(englishUnicodeList)

}

fun TextView.setGravityStartByLanguage() {
    val language = this.context.getPreferenceManager().language

    // Under English, English text starts at the start and other text at the end. Any other
    // language reverses this.
    gravity = if (language == Language.English) {
        if (text.isEnglish())
            Gravity.START
        else
            Gravity.END
    } else {
        if (text.isEnglish())
            Gravity.END
        else
            Gravity.START
    }
}

fun TextView.setGravityStartByLanguage(language: Language) {
    gravity = if (language == Language.English) {
        if (text.isEnglish())
            Gravity.START
        else
            Gravity.END
    } else {
        if (text.isEnglish())
            Gravity.END
        else
            Gravity.START
    }
}

/**
 * Mirrors setGravityStartByLanguage, with START and END swapped in each branch.
 */
fun TextView.setGravityEndByLanguage() {
    val language = this.context.getPreferenceManager().language

    gravity = if (language == Language.English) {
        if (text.isEnglish())
            Gravity.END
        else
            Gravity.START
    } else {
        if (text.isEnglish())
            Gravity.START
        else
            Gravity.END
    }
}

fun TextView.gravityEnd() {
    gravity = Gravity.END
}

fun TextView.gravityStart() {
    gravity = Gravity.START
}

fun String.toEditable(): Editable = Editable.Factory.getInstance().newEditable(this)

private fun getEnglishUnicodeList(): String {
    return "U+0041 U+0042 U+0043 U+0044 U+0045 U+0046 U+0047 U+0048 U+0049 U+004A U+0039"+
            "U+004B U+004C U+004D U+004E U+004F U+0050 U+0051 U+0052 U+0053 U+0054 U+0055"+
            "U+0056 U+0057 U+0058 U+0059 U+005A U+0061 U+0062 U+0063 U+0064 U+0065 U+0066"+
            "U+0067 U+0068 U+0069 U+006A U+006B U+006C U+006D U+006E U+006F U+0070 U+0071"+
            "U+0072 U+0073 U+0074 U+0075 U+0076 U+0077 U+0078 U+0079 U+007A U+0030 U+0031"+
            "U+0032 U+0033 U+0034 U+0035 U+0036 U+0037 U+0038"
}
