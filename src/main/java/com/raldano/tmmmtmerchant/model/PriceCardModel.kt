/*
 * Groups a price card's rates; only deliveryContribution is non-null.
 */
package com.raldano.tmmmtmerchant.model

data class PriceCardModel(
    val base: Double?,
    val minimum: Int?,
    val moving: Double?,
    val waiting: Double?,
    val deliveryContribution: Int
)
