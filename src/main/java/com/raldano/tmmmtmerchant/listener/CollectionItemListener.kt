/*
 * Callbacks that a list of collection items uses to report quantity changes, product deletion and
 * option edits, each by item position.
 */
package com.raldano.tmmmtmerchant.listener

import com.raldano.tmmmtmerchant.model.PublicProductModel

interface CollectionItemListener {
    fun onDecreaseQuantity(position: Int, quantity: Int)
    fun onIncreaseQuantity(position: Int, quantity: Int)
    fun onDeleteProduct(position: Int, deletedItems: List<PublicProductModel>)
    fun onOptionEdit(position: Int)
}
