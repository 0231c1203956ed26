/*
 * Carries an offer's original cost, level, value and start and end strings as one Serializable
 * object.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable

data class OfferModel(
    var originalCost: Double ?= 0.0,
    var deliveryFreeType: String ?= null,
    var level: String ?= null,
    var value: String ?= null,
    var endAt: String ?= null,
    var startAt: String ?= null,
):Serializable
