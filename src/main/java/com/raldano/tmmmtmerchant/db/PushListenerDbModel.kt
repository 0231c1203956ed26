/*
 * Realm entity holding two flags for whether an announcement push and a banner push were received;
 * both start false.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PushListenerDbModel(): RealmObject() {
    var announcementReceived: Boolean = false
    var bannerReceived : Boolean = false
    /**
     * The default key of 1 keeps these flags in one shared row unless another id is given.
     */
    @PrimaryKey
    var id : Int = 1

    constructor(
        announcementReceived: Boolean = false,
        bannerReceived: Boolean = false,
        id : Int = 1,
    ) : this() {
        this.announcementReceived = announcementReceived
        this.bannerReceived = bannerReceived
        this.id = id
    }

}
