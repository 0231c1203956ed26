/*
 * Realm entity holding an order's creation time and its order and product status strings, keyed by
 * an integer id.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class OrdersDbModels() : RealmObject() {
    /**
     * The id defaults to 1, so orders saved without distinct ids share a single primary key.
     */
    @PrimaryKey
    var id : Int = 1
    var createdAt : String? = null
    var orderStatus : String? = null
    var productStatus : String? = null

    constructor(
         id : Int = 1,
         createdAt : String? = null,
         orderStatus : String? = null,
         productStatus : String? = null

    ):this(){
        this.id = id
        this.createdAt = createdAt
        this.orderStatus = orderStatus
        this.productStatus = productStatus
    }
}
