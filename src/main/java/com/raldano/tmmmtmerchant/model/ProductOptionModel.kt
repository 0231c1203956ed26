/*
 * Describes a product option with two flags and a list of values; @Parcelize writes the Parcelable
 * code, so every nested value type must be Parcelable too.
 */
package com.raldano.tmmmtmerchant.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class ProductOptionModel(
    val _id: String? = null,
    var optionId: String? = null,
    var option: String? = null,
    var arOption: String? = null,
    var isMulti: Boolean? = false,
    var isMandatory: Boolean? = false,
    var values: ArrayList<ProductValuesModel>? = ArrayList()
) : Parcelable
