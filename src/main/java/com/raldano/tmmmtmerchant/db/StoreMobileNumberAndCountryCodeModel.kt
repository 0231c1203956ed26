/*
 * Realm entity keeping one mobile number per country code, which is its primary key.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class StoreMobileNumberAndCountryCodeModel(
    @PrimaryKey
    var countryCode: String? = "+4",
    var mobileNumber: String? = null
) : RealmObject()
