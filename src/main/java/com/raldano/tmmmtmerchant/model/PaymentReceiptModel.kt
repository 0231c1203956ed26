/*
 * Holds a payment receipt's values as nullable strings; country code, mobile and currency default
 * to null.
 */
package com.raldano.tmmmtmerchant.model

data class PaymentReceiptModel(
    val name: String?,
    val type: String?,
    val countryCode: String? = null,
    val mobile: String? = null,
    val bank: String?,
    val amount: String?,
    val currency: String? = null,
    val docId: String?,
)
