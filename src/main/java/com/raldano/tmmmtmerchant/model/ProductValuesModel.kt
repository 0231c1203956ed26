/*
 * Holds one option value with two prices, both null by default rather than zero; @Parcelize lets
 * it nest inside ProductOptionModel's parcel.
 */
package com.raldano.tmmmtmerchant.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ProductValuesModel(
    val _id: String? = null,
    var valueId: String? = null,
    var value: String? = null,
    var arValue: String? = null,
    var basePrice: Double? = null,
    var price: Double? = null
) : Parcelable
