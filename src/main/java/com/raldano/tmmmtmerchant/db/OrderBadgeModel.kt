/*
 * Realm entry of chat and driver chat counts, matched by orderId and fromid.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject

open class OrderBadgeModel(
    var chatCount : Int? = 0,
    var driverChatCount : Int? = 0,
    var orderId: String? = null,
    var fromid : Long? = 0
):RealmObject()
