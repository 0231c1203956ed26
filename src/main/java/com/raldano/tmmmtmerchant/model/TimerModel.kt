/*
 * Serializable holder for one nullable integer counter that starts at zero.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable

data class TimerModel (
    var ctimer:Int?=0
) : Serializable
