/*
 * Holds one item of an order as a Serializable data class, with names, cost, quantity, options and
 * optional meal and offer links.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable

/**
 * Every property has a default, so an empty item can be built and filled in later.
 */
data class OrderItemModel(
    var orderId: String? = null,
    var id: String? = null,
    var enName: String? = null,
    var enDescription: String? = null,
    var isCostOffer: Boolean? = false,
    var arName: String? = null,
    var arDescription: String? = null,
    var cost: Double? = 0.0,
    var quantity: Int? = 0,
    var productNotes: String? = null,
    var options: ArrayList<OptionModel> = arrayListOf<OptionModel>(),
    var meal: MealModel?=null,
    var offer: OfferModel?=null,
    var originalCost: Double? = 0.0, var offerCost: Double? = 0.0
) : Serializable
