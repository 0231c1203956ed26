/*
 * Mutable holder in which names default to null, time strings to empty and isChanged to false.
 */
package com.raldano.tmmmtmerchant.model

data class SeriesModel(
    var nameEn: String? = null,
    var timing: String? = "",
    var openTime: String? = "",
    var closeTime: String? = "",
    var nameAr: String? = null,
    var isChanged: Boolean? = false
)
