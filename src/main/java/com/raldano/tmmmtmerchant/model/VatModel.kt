/*
 * Mutable VAT setting: whether VAT is included, and a whole-number percent; both default to null.
 */
package com.raldano.tmmmtmerchant.model

data class VatModel(
    var isVatIncluded: Boolean? = null,
    var percent: Int? = null
)
