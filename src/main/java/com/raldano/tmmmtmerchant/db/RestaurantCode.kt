/*
 * Realm-stored record holding one nullable string id, null by default.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject

open class RestaurantCode(var _id: String? = null) : RealmObject()
