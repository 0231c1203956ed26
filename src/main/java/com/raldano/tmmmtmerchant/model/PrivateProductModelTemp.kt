/*
 * Holds a product entry; quantity defaults to 0, options to an empty list.
 */
package com.raldano.tmmmtmerchant.model

data class PrivateProductModelTemp(
    var code : String? = null,
    var url : String? = null,
    var productId : String? = null,
    var quantity : Int? = 0,
    var options : ArrayList<PrivateProductOptions>? = arrayListOf(),
)
