/*
 * Holds a token response: sdkToken, status and response codes, messages, walletBalance and fields
 * that also appear in the request; every field is nullable, so an omitted value stays null.
 */
package com.raldano.tmmmtmerchant.model

data class FortTokenResponseModel(
    val userId: Long?,
    val sdkToken: String?,
    val messageId: Long?,
    val statusId: Long?,
    val responseMessage: String?,
    val responseCode: String?,
    val customerEmail: String?,
    val merchantReference: String?,
    val deviceId: String?,
    val language: String?,
    val command: String?,
    val user: String?,
    val status: String?,
    val message: String?,
    val id: String?,
    val walletBalance: Double?
)
