/*
 * Immutable holder for this week's statistics: nullable order count and total cost.
 */
package com.raldano.tmmmtmerchant.model

data class thisWeekStats(
        val ordercount: Int?,
        val totalCost: Double?
)
