/*
 * Wraps a nullable payload and banner, both of type T, with nullable status and reason strings.
 */
package com.raldano.tmmmtmerchant.model

data class Service<T>(
    val data: T?,
    val status: String?,
    val reason:String?,
    val banner:T?
)
