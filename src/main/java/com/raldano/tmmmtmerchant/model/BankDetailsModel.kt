/*
 * Holds bank account details, two amounts and a nullable verification flag, all read-only.
 */
package com.raldano.tmmmtmerchant.model

data class BankDetailsModel(
    val note: String?,
    val isVerified : Boolean?,
    val amount2: Double?,
    val amount1: Double?,
    val holderName: String?,
    val branchName: String?,
    val name: String?,
    val iban: String?,
)
