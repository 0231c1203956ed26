/*
 * Carries a mobile number and OTP together with device and app details.
 */
package com.raldano.tmmmtmerchant.model

/**
 * Only deviceModel and versionCode must be non-null; forceUpdate defaults to 0 and oneSignalId to
 * null.
 */
data class VerifyOTPModel(
    val mobile: String?,
    val authToken: String?,
    val deviceId: String?,
    val type: String?,
    val appCode: String?,
    val osVersion: String?,
    val deviceModel: String,
    val versionCode: String,
    val utcOffset: String?,
    val countryCode: String?,
    val otp: String?,
    val forceUpdate: Int = 0,
    val oneSignalId: String? = null
)
