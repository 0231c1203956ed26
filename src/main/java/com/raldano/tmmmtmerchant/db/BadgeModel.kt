/*
 * Realm record of per-order badge counts plus a support count, primary key defaulting to 1.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class BadgeModel(

  var orderCounts: RealmList<OrderBadgeModel>? = null,
  var supportCount: Int? = null,

  @PrimaryKey
  var id: Int = 1
) : RealmObject()
