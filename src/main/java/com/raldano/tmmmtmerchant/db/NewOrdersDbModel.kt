/*
 * Realm row for a new order, unique by its orderId primary key.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class NewOrdersDbModel(
    @PrimaryKey
    var orderId:String? = null,
    var pkid:String? = null
):RealmObject()
