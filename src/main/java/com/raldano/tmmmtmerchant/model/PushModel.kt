/*
 * Immutable holder of push fields, all nullable, mostly strings, with distance and duration as
 * doubles.
 */
package com.raldano.tmmmtmerchant.model

data class PushModel(
    val contentavailable: String?,
    val orderid: String?,
    val pushId: String?,
    val alert: String?,
    val userPkid: String?,
    val type: String?,
    val badge: String?,
    val sound: String?,
    val topic: String?,
    val distanceInMetres: Double?,
    val duration: Double?,
    val fromid: Long?,
)
