/*
 * Realm-persisted VAT settings: whether prices include VAT and its percentage, both nullable.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmObject

open class VatModel (var isVatIncluded: Boolean? = null, var percent: Int? = null) : RealmObject()
