/*
 * Holds a wallet balance and the time it was last updated, both nullable.
 */
package com.raldano.tmmmtmerchant.model

data class WalletBalanceModel(
    val balance: Double?,
    val walletUpdatedAt: String?,
)
