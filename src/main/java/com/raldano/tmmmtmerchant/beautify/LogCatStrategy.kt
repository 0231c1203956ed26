package com.raldano.tmmmtmerchant.beautify

import android.util.Log

import com.orhanobut.logger.LogStrategy

class LogCatStrategy: LogStrategy{

  private var last = 0

  override fun log(level: Int, tag: String?, message: String) {
    // The digit prefix differs from the previous call's, so consecutive lines never share a tag; a
    // null tag throws.
    Log.println(level, randomKey() + tag!!, message)
  }

  // Returns a digit from 0 to 9 that differs from the one returned last time.
  private fun randomKey(): String {
    var random = (10 * Math.random()).toInt()
    if (random == last) {
      random = ++random % 10
    }
    last = random
    return random.toString()
  }
}
