/*
 * Describes a store by its ids, English and Arabic names and display names, address, type, subtype
 * and subcategory lists, all mutable and nullable.
 */
package com.raldano.tmmmtmerchant.model

import java.io.Serializable
import java.util.ArrayList

/**
 * Every property has a default, so a no-argument StoreModel() is valid; storeId starts at 0 rather
 * than null, unlike the other fields.
 */
data class StoreModel(
    var _id: String? = null,
    var storeId: Int? = 0,
    var name: String? = null,
    var arName: String? = null,
    var displayName: String? = null,
    var displayArName: String? = null,
    var address: String? = null,
    var addressNote: String? = null,
    var type: String? = null,
    var subType: String? = null,
    var arSubCategories:ArrayList<String>? = null,
    var subCategories:ArrayList<String>? = null
) : Serializable
