/*
 * Realm entity storing a list of purposes together with a lastUpdated number, which stays 0 until
 * set.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class PurposeDbModel() : RealmObject() {


    var lastUpdated: Long = 0

    var purpose: RealmList<PurposeModel> = RealmList()

    /**
     * The default id of 1 makes this a single-row record unless callers pass another id.
     */
    @PrimaryKey
    var id: Int = 1

    constructor(
        lastUpdated: Long = 0,
        purpose: RealmList<PurposeModel> = RealmList(),
        id: Int = 1
    ) : this() {
        this.lastUpdated = lastUpdated
        this.purpose = purpose
        this.id = id
    }
}
