/*
 * Pairs a products list with an id that Gson maps from "_id".
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

data class PrivateProductData(
    @SerializedName("_id")
    val id: String? = null,
    var url : String? = null,
    var products : List<ProductsModel>,
)
