/*
 * Describes a store category with English and Arabic labels and an icon URL, read from JSON by
 * Gson.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

/**
 * The id comes from the JSON key `_id` and is the only nullable field.
 */
data class StoreCategoryModel(
    @SerializedName("_id")
    val id: String?,
    val catEn: String,
    val catAr: String,
    val iconUrl: String
)
