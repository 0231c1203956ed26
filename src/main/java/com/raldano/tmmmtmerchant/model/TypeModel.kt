/*
 * Describes a named, priced type parsed by Gson, with JSON key _id mapped to id; every parameter
 * has a default, so a no-argument constructor exists.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class TypeModel(
    @SerializedName("_id")
    val id:String? = null,
    val arName:String? = null,
    val name:String? = null,
    val price:Double? = 0.0,
    var originalPrice:Double?=0.0,
    var offerPrice:Double?=0.0,
    var basePrice:Double?=0.0,
    var vatPrice:Double?=0.0,
    var vatPercentage:Double?=0.0
):Serializable
