/*
 * Mutable item record that implements Serializable, so instances can go through Java
 * serialization.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable

/**
 * Every property has a default, so an instance can be built empty and filled in field by field.
 */
data class ItemModel(
        var _id: String? = null,
        var productId: Long? = 0,
        var updatedAt: String? = null,
        var createdAt: String? = null,
        var storeCode: String? = null,
        var name: String? = null,
        var arName: String? = null,
        var prodDescription: String? = null,
        var arProdDescription: String? = null,
        var cost: Double? = 0.0,
        var url: String? = null,
        var subType: String? = null,
        var count: Int? = 0,
        var offer: OfferModel? = null
):Serializable
