/*
 * Mutable, serializable entry holding a value, its names, an id and a breakdown of prices.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable

/**
 * Every field is nullable, but the price fields default to 0.0 rather than null.
 */
data class ValueModel(
    var value: String? = null,
    var name: String? = null,
    var arValue: String? = null,
    var price: Double? = 0.0,
    var originalPrice: Double? = 0.0,
    var offerPrice: Double? = 0.0,
    var _id: String? = null,
    var basePrice: Double? = 0.0,
    var vatPrice: Double? = 0.0,
    var vatPercentage: Double? = 0.0
): Serializable
