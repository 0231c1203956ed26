/*
 * Realm migration hook called with the stored and target schema versions.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.DynamicRealm
import io.realm.RealmMigration

class Migration : RealmMigration{
    override fun migrate(realm: DynamicRealm?, oldVersion: Long, newVersion: Long) {
        TODO("not implemented")
    }
}
