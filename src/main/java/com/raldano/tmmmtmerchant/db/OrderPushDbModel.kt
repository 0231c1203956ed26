/*
 * Realm-stored record of one order push notification, holding nullable text fields and an integer
 * primary key; the no-argument constructor is for Realm, and the second one sets every field at
 * once.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class OrderPushDbModel(): RealmObject() {

    var orderId: String? = null

    var pushId: String? = null

    var alert: String? = null

    var userPkid: String? = null

    var type: String? = null

    var badge: String? = null

    /**
     * The default of 1 means records saved without an explicit realmId all share key 1, and Realm
     * keeps at most one row per key.
     */
    @PrimaryKey
    var realmId: Int = 1

    constructor(
         orderId: String? = null,
         pushId: String? = null,
         alert: String? = null,
         userPkid: String? = null,
         type: String? = null,
         badge: String? = null,
         realmId: Int = 1
    ) : this() {
        this.orderId = orderId
        this.pushId = pushId
        this.alert = alert
        this.userPkid = userPkid
        this.type = type
        this.badge = badge
        this.realmId = realmId
    }

}
