/*
 * Declares one switch for turning some options on or off.
 */
package com.raldano.tmmmtmerchant.bridge

interface OptionsConfiguration {
  fun setEnabled(enable: Boolean)
}
