/*
 * Realm-stored location holding a list of double coordinates, which starts empty rather than null,
 * and a nullable type string.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmList
import io.realm.RealmObject

open class StoreLocationDbModel(var coordinates: RealmList<Double>? = RealmList(),
                                var type: String? = null) : RealmObject() {

}
