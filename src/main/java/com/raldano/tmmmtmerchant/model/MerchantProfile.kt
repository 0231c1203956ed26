/*
 * Nullable merchant summary: wallet, order count, weekly stats, last order cost.
 */
package com.raldano.tmmmtmerchant.model

data class MerchantProfile(val wallet: wallet?, val totalReceivedOrders: Int?, val thisWeekStats: thisWeekStats?, val previousWeekStats: previousWeekStats?, val lastOrderCost: Double?)
