/*
 * Holds one size option with its prices, English and Arabic names and a list of type strings, read
 * from JSON by Gson.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/**
 * The JSON key `_id` fills id; price defaults to 0.0, while originalPrice defaults to null and is
 * the only mutable field.
 */
data class SizeModel(
    @SerializedName("_id")
    val id: String? = null,
    val price: Double? = 0.0,
    var originalPrice: Double? = null,
    val arName: String? = null,
    val name: String? = null,
    val types :List<String>? = null
) : Serializable
