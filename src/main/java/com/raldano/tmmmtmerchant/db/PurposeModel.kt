/*
 * Realm list element holding a numeric _id and the texts purposeEn and purposeAr; it declares no
 * primary key, so repeated _id values are allowed.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject

open class PurposeModel() : RealmObject() {


    var _id: Long? = 0

    var purposeEn: String? = null

    var purposeAr: String? = null


    constructor(
        _id: Long? = 0,
        purposeEn: String? = null,
        purposeAr: String? = null
    ) : this() {
        this._id = _id
        this.purposeEn = purposeEn
        this.purposeAr = purposeAr

    }
}
