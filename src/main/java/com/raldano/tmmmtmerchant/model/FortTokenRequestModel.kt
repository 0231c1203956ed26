/*
 * Gathers a token request: pkid, deviceId and amount must be given, and the rest default to an
 * English PURCHASE in SAR with purposeId 1.
 */
package com.raldano.tmmmtmerchant.model

data class FortTokenRequestModel(
    val pkid: String?,
    val deviceId: String?,
    val amount: String?,
    val merchantReference: String? = "",
    val language: String = "en",
    val purposeId: Int = 1,
    val command: String = "PURCHASE",
    val currency: String = "SAR",
)
