/*
 * Holds one day's opening and closing times as nullable strings.
 */
package com.raldano.tmmmtmerchant.model

data class CurrentWeekDays(
    val openAt: String?,
    val closeAt: String?
)
