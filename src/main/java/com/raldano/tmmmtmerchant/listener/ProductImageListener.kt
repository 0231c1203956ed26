/*
 * Callbacks that report a request to add or delete a product image at a list position.
 */
package com.raldano.tmmmtmerchant.listener

interface ProductImageListener {
    fun onAddProductImage(position: Int)
    fun onImageDelete(position: Int)
}
