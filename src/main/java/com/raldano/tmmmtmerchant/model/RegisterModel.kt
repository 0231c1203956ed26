/*
 * Bundles OkHttp request bodies and three MultipartBody.Part values so they can be sent together
 * in one multipart request.
 */
package com.raldano.tmmmtmerchant.model

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * The two location bodies and the three parts are non-null and must exist before construction; the
 * other bodies may be null.
 */
data class RegisterModel(
    val countryCode: RequestBody?,
    val mobile: RequestBody?,
    val name: RequestBody?,
    val utcOffset: RequestBody?,
    val iban: RequestBody?,
    val fcmId: RequestBody?,
    val authToken: RequestBody?,
    val appCode: RequestBody?,
    val type: RequestBody?,
    val driverLat: RequestBody,
    val driverLon: RequestBody,
    val nationalIqma: MultipartBody.Part,
    val shopLicense: MultipartBody.Part,
    val otherLicense: MultipartBody.Part,


    )
