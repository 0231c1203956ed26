/*
 * Realm record of one banner push: text, link, image and its file name, alert, sound and badge.
 * isShown starts false; each new instance gets a random UUID key.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.util.UUID

open class BannerPushDBModel(

  var title: String? = null,
  var link: String? = null,
  var msg: String? = null,
  var img: String? = null,
  var imgFileName: String? = null,
  var type: String? = null,
  var alert: String? = null,
  var sound: String? = null,
  var badge: String? = null,
  var isShown: Boolean = false,

  @PrimaryKey
  var id: String = UUID.randomUUID().toString()

) : RealmObject()
