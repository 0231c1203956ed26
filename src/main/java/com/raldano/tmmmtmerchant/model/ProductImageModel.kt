/*
 * Holds an image path and a flag that defaults to false.
 */
package com.raldano.tmmmtmerchant.model

data class ProductImageModel(
    var imagePath: String? = null,
    var isLastItem: Boolean? = false
)
