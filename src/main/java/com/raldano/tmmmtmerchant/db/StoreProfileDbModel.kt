/*
 * Realm entity caching a store's profile, with Gson names for fields whose JSON keys differ. Its
 * primary key realmId defaults to 1, so profiles saved with the default share one key and only one
 * such row can exist at a time. The nested vat, category, location and weekday objects start as
 * empty instances rather than null.
 */
package com.raldano.tmmmtmerchant.db

import com.google.gson.annotations.SerializedName

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Every constructor parameter has a default, so Kotlin also generates the no-argument constructor
 * Realm needs.
 */
open class StoreProfileDbModel(
    var address: String? = null,
    @SerializedName("_id")
    var id: String? = null,
    @SerializedName("arName")
    var storeNameArabic: String? = null,
    @SerializedName("name")
    var storeNameEnglish: String? = null,
    @SerializedName("logo")
    var storeLogo: String? = null,
    @SerializedName("picture")
    var storeWallpaper: String? = null,
    var ownerId: Long? = 0,
    var contactCountryCode: String? = null,
    var contactNumber: String? = null,
    var isClosed: Boolean? = false,
    var deliveryFree: Double? = 0.0,
    var maxOrderCount: Int? = 0,
    var isActive: Boolean? = false,
    var isFranchise: Boolean? = false,
    var fixedDeliveryCost: Double? = 0.0,
    var deliveryCost: String? = null,
    var type: String? = null,
    var status: String? = null,
    var vat: VatModel? = VatModel(),
    var restaurantCategory: StoreCategoryDbModel? = StoreCategoryDbModel(),
    var storeLoc: StoreLocationDbModel? = StoreLocationDbModel(),
    var weekDays: WeekdaysDbModel? = WeekdaysDbModel(),
    @PrimaryKey
    var realmId: Int = 1
) : RealmObject()
