/*
 * Carries one address record as a data class, and every text field in it is nullable.
 */
package com.raldano.tmmmtmerchant.model

/**
 * Only latitude, longitude and id can be reassigned, and omitted state, country and telephoneNo
 * take their defaults.
 */
data class AddressPostModel(
    val title: String?,
    val addressLine1: String?,
    val addressLine2: String?,
    val pincode: String?,
    val landMark: String?,
    val contactNumber: String?,
    var latitude: String?,
    var longitude: String?,
    val city: String?,
    val state: String? ="Tamil Nadu",
    val country: String? = "India",
    val telephoneNo: String? = "",
    var id: Long = 0

)
