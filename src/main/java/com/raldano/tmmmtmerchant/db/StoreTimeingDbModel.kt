/*
 * Realm object holding a store's opening and closing times as strings.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject

open class StoreTimeingDbModel(
    var closeAt: String? = null,
    var openAt: String? = null
) : RealmObject()
