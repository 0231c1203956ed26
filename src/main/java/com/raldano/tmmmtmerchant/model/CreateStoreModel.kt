/*
 * Describes a store's contact details, category, images and Friday opening hours.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

data class CreateStoreModel(
    @SerializedName("_id") val id: String? = null,
    val storeId: Int?,
    val contactCountryCode: String?,
    val contactNumber: String?,
    val name: String?,
    val restaurantCategory: String?,
    val friday: CurrentWeekDays? = null,
    val storeLogo: String?,
    val storeWallpaper: String?
)
