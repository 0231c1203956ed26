/*
 * Mutable name and address pair, both null until assigned.
 */
package com.raldano.tmmmtmerchant.model

data class ListOfNearByPos
(
    var name: String? = null,
    var address: String? = null
)
