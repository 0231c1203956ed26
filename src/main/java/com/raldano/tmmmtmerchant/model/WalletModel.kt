/*
 * Describes a wallet record read from JSON, nesting bank details and a balance object.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

/**
 * Gson reads _id into id; transactions holds Long values, not transaction objects.
 */
data class WalletModel(
    @SerializedName("_id")
    val id: String?,
    val pkid: Long?,
    val createdAt: String?,
    val bankDetails: BankDetailsModel?,
    val wallet: WalletBalanceModel?,
    val name: String?,
    val type: String?,
    val updatedAt: String?,
    val transactions: List<Long>?
)
