/*
 * Holds one city with its province, each in two nullable variants.
 */
package com.raldano.tmmmtmerchant.model

data class Cities(
    val provinceAr: String?,
    val provinceEn: String?,
    val cityEn: String?,
    val cityAr: String?,
)
