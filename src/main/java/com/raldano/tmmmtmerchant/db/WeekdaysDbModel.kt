/*
 * Realm-persisted weekly schedule holding one StoreTimeingDbModel per day, Saturday through
 * Sunday, each nullable but defaulting to a fresh instance.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject

/**
 * Default arguments are evaluated on each construction, so every day gets its own new
 * StoreTimeingDbModel rather than sharing one.
 */
open class WeekdaysDbModel(var saturday: StoreTimeingDbModel? = StoreTimeingDbModel(),
                            var friday: StoreTimeingDbModel? = StoreTimeingDbModel(),
                            var thursday: StoreTimeingDbModel? = StoreTimeingDbModel(),
                            var wednesday: StoreTimeingDbModel? = StoreTimeingDbModel(),
                            var tuesday: StoreTimeingDbModel? = StoreTimeingDbModel(),
                            var monday: StoreTimeingDbModel? = StoreTimeingDbModel(),
                            var sunday: StoreTimeingDbModel? = StoreTimeingDbModel()) : RealmObject()
