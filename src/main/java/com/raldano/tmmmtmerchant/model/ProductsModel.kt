/*
 * Groups four nullable strings for a product; quantity is stored as text, not a number.
 */
package com.raldano.tmmmtmerchant.model

data class ProductsModel(
	var code: String? = null,
	var url: String? = null,
	var quantity: String? = null,
	var productId: String? = null
)
