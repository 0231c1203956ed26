/*
 * Immutable bundle of two amount strings with auth token, mobile number, app, device and locale
 * details.
 */
package com.raldano.tmmmtmerchant.model

/**
 * Every field is nullable and has no default, so each must be passed explicitly.
 */
data class VerifyAmountModel(
  val amount1: String?,
  val amount2: String?,
  val authToken: String?,
  val mobile: String?,
  val versionCode: String?,
  val appCode: String?,
  val osVersion: String?,
  val deviceModel: String?,
  val countryCode: String?,
  val deviceId: String?,
  val type: String?,
  val lang: String?
)
