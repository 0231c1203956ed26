/*
 * Callback reporting a product's list position being selected or unselected.
 */
package com.raldano.tmmmtmerchant.helper

interface AddToCollectionListener {
    fun selectedProducts(position: Int)

    fun unSelectedProducts(position: Int)
}
