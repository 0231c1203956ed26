/*
 * Immutable holder for the previous week's statistic, a single nullable total cost.
 */
package com.raldano.tmmmtmerchant.model

data class previousWeekStats(
        val totalCost: Double?
)
