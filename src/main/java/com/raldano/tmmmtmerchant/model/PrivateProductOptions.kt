/*
 * Pairs an option id with a list of values, which starts empty rather than null.
 */
package com.raldano.tmmmtmerchant.model

data class PrivateProductOptions(
    var optionId: String? = null,
    var values: ArrayList<ProductValuesModel>? = ArrayList()
)
