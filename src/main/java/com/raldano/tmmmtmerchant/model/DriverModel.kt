/*
 * Carries a driver's identifiers, contact fields and location; every field is optional and
 * defaults to null.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Gson fills id from the JSON key _id, and Java serialization of an instance also serializes loc.
 */
data class DriverModel(
    @SerializedName("_id") val id: String? = null,
    val pkid: String? = null,
    val email: String? = null,
    val mobile: String? = null,
    val name: String? = null,
    val loc: LocationModel? = null,
) : Serializable
