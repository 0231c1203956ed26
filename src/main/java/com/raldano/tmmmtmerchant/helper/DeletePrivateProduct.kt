/*
 * Click callback receiving a product id, which may be null.
 */
package com.raldano.tmmmtmerchant.helper

interface DeletePrivateProduct {
    fun clickListener(productId: String?)
}
