/*
 * Holds one order-history record read from JSON via Gson, with the "_id" key mapped to id. Every
 * field is nullable, so readers must null-check them.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Java serialization of this object also needs any non-null nested model, such as the driver or
 * timer, to be Serializable. The var fields can be set after parsing.
 */
data class OrderHistoryModel(
    @SerializedName("_id")
    val id: String?,
    val estimatedCost: Double?,
    val createdAt: String?,
    val deliveryCost: Double?,
    val distance: Double?,
    val duration: Double?,
    val products: ProductModel?,
    val productStatus: String?,
    val orderStatus: String?,
    var driver: DriverModel? = null,
    val driverPkid: String?,
    var toLoc: LocationModel? = null,
    var fromLoc: LocationModel? = null,
    val driverName: String?,

    val driverMobile: String?,val driverCCode: String?,val userMobile: String?,val userPkid: String?,
    val userCCode: String?,val userName: String?,val updatedAt: String?,
    var confirmedAt: String? = null,
    var timer: TimerModel? = null
): Serializable
