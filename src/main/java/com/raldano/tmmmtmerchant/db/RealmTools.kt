package com.raldano.tmmmtmerchant.db

import io.realm.Realm
import io.realm.RealmObject

/**
 * A new reference to the default realm; the caller closes it (use {}).
 */
fun getDefaultRealm(): Realm = Realm.getDefaultInstance()

val defaultRealm: Realm
    @JvmName("defaultRealm") get() = getDefaultRealm()

fun Realm.transaction(block: (Realm) -> Unit) = executeTransaction { block(it) }

/**
 * Inserts the object, or replaces the stored one with the same primary key.
 */
fun saveAndUpdateToDB(obj: RealmObject) {
    getDefaultRealm().use { it.transaction { realm -> realm.copyToRealmOrUpdate(obj) } }
}

@JvmName("saveAndUpdateToDBExtension")
fun RealmObject.saveAndUpdateToDB() = saveAndUpdateToDB(this)

fun deleteAllObjectsFromDB() = getDefaultRealm().use { it.transaction { realm -> realm.deleteAll() } }

fun deleteObjectFromDB(clazz: Class<out RealmObject>) =
        getDefaultRealm().use { it.transaction { realm -> realm.delete(clazz) } }
