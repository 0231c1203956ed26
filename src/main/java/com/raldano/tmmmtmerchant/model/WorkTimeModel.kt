/*
 * Mutable holder for one named period's timing text, open and close times, and change flag.
 */
package com.raldano.tmmmtmerchant.model

data class WorkTimeModel(
    var name: String? = null,
    var timing: String? = "",
    var openTime: String? = "",
    var closeTime: String? = "",
    var isChanged: Boolean? = false

)
