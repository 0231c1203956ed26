/*
 * Holds one product or order record as a Java-serializable data class: store reference, totals and
 * per-entry cost lists, quantities, items, nested option lists, notes, offer, names and
 * descriptions in two languages, and meals. Every property is nullable. All but one have defaults,
 * so callers can build partial records and fill fields later through the mutable vars.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable

/**
 * isDeliveryPaid has no default, so every constructor call must supply it, by name or by position.
 * Serializing an instance fails at runtime if any non-null nested model is not itself
 * Serializable. Generated equals and hashCode read the mutable vars, so changing a field after
 * storing the instance in a hashed collection changes its hash.
 */
data class ProductModel(

        var storeId: StoreModel? = null,

        var totalCost: Double? = 0.0,

        var originalTotalCost: Double? = 0.0,

        var productCosts: ArrayList<Double>? = null,

        var originalProductCosts: ArrayList<Double>? = null,

        var quantities: ArrayList<Int>? = null,

        var items: ArrayList<ItemModel>? = null,


        var options: ArrayList<ArrayList<OptionModel>>? = null,

        var productNotes: ArrayList<String>? = null,

        var _id: String? = null,

        var createdAt: String? = null,

        var payType: String? = null,

        var isIsDeliveryPaid: Boolean? =false,

        var isCostOffer: Boolean? =false,

        var offer: OfferModel? = null,

        var maxQuantity: Int? = 0,

        var count: Int? = 0,

        var isAvailable: Boolean? = false,


        var url: String? = null,

        var prodDescription: String? = null,

        var arProdDescription: String? = null,

        var name: String? = null,

        var arName: String? = null,

        var cost: Double? = 0.0,

        var originalCost: Double? = 0.0,

        var offerCost: Double? = 0.0,

        var storeCode: String? = null,

        var productId: Int? = 0,

        var updatedAt: String? = null,

        val isDeliveryPaid: Boolean?,

        val meals: ArrayList<MealModel>? = null

) : Serializable
