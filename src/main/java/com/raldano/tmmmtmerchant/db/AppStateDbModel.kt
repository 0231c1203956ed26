/*
 * Realm record of whether the app is backgrounded; defaults: true, primary key 1.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class AppStateDbModel(

  var isBackgrounded: Boolean? = true,

  @PrimaryKey
  var id: Int = 1

) : RealmObject()
