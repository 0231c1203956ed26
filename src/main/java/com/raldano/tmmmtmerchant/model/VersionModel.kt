/*
 * Holds app version data that Gson fills from JSON.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

/**
 * The JSON key _id is read into id.
 */
data class VersionModel(

    @SerializedName("_id")
    val id: String?,
    val appcode: String?,
    val vercode: Int,
    val appname: String?,
    val updated_date: String?,
    val due_days: String?,
    val vercodeOptional: Int = 0

)
