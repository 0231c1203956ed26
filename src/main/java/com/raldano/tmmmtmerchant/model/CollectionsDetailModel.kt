/*
 * Carries one collection's details and product lists as a Parcelable value that Gson fills from
 * JSON.
 */
package com.raldano.tmmmtmerchant.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize generates the Parcelable code, so the nested PublicProductModel lists must also be
 * parcelable.
 */
@Parcelize
data class CollectionsDetailModel(
    @SerializedName("_id")
    val id: String?,
    val url: String?,
    val name: String?,
    val cost: Double?,
    val isDeliveryPaid: Boolean?,
    val paymentStatus: Boolean?,
    val prodDescription: String?,
    var product: List<PublicProductModel>,
    val products: List<PublicProductModel>,
): Parcelable
