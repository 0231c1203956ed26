/*
 * Click callback receiving a product code and a sorted index, both nullable.
 */
package com.raldano.tmmmtmerchant.helper

interface deleteProductListener {
    fun clicklistener(productCode: String?, sortedIndex: String?)
}
