/*
 * Describes one transaction record parsed by Gson; every field is nullable, so absent JSON keys
 * leave null.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

data class TranscationHistoryModel (
    @SerializedName("_id")
    val id:String?,
    val ID:Long?,
    val updatedAt:String?,
    val createdAt:String?,
    val userId:Long?,
    val purposeId:Long?,
    val amount:Double?,
    val mode:String?,
    val operation:String?,
    val fortId:String?,
    val orderId:String?
    )
