/*
 * Separate callbacks for clicks on a day position or a time position.
 */
package com.raldano.tmmmtmerchant.helper

interface WorkTimeListener {
    fun dayClickListener(position: Int)
    fun timeClickListener(position: Int)
}
