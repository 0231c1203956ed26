/*
 * Describes one package with its price, names and size and type lists, and implements
 * Serializable.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PackageModel(
    @SerializedName("_id")
    val id: String? = null,
    val price: Double? = null,
    var originalPrice: Double? = 0.0,
    val arName: String? = null,
    val name: String? = null,
    val isMandatory: Boolean? = false,
    val isMulti: Boolean? = false,
    val sizes: List<String>? = null,
    val types: List<String>? = null
):Serializable
