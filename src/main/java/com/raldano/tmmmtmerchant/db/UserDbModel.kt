package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

// Data model for storing user data
open class UserDbModel(@PrimaryKey var userId: Int = 1,
                   var pkid: Long? = null,
                   var token: String? = null,
                   var deviceARN: String? = null,
                   var mobile: String? = null,
                   var isQualified: Boolean? = null,
                   var sessionId: String? = null,
                   var isActivated: Boolean? = null,
                   var notifySms: Boolean? = null,
                   var countryCode: String? = null,
                   var name: String? = null,
                   var email: String? = null,
                   var notifyEmail: Boolean? = null,
                   var lang: String? = null,
                   var isRequested: Boolean? = null,
                   var username: String? = null,
                   var status: String? = null,
                   var restaurantCode: RestaurantCode? = null) : RealmObject()
