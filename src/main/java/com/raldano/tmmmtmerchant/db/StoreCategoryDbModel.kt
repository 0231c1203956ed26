/*
 * Realm-stored category record with an id, two text labels and an icon URL, all nullable and null
 * by default.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject

open class StoreCategoryDbModel(var _id: String? = null,
                                var catEn: String? = null,
                                var catAr: String? = null ,
                                var iconUrl:String? = null) : RealmObject() {
}
