/*
 * Wraps the Realm database in top-level functions that save, read and edit app state: user and
 * store profiles, push, banner and new-order records, the app background flag and badge counters.
 * Readers either return a detached copy made with copyFromRealm before use closes the realm, or
 * return the managed first row from a realm left open. Updaters edit the first stored row inside a
 * transaction. Badge savers read the stored badge first and write back a merged BadgeModel.
 */
package com.raldano.tmmmtmerchant.db

import io.realm.RealmList

//NOTE: This file is for handling realm database related methods
fun saveAndUpdateUserProfileToDB(userDbModel:UserDbModel){
    saveAndUpdateToDB(userDbModel)
}

/**
 * Returns a detached copy of the first banner whose isShown is false, or null when there is none
 * or it is invalid; the copy is taken inside use because the realm closes when the block exits.
 */
fun getUnreadBannerFromDB():BannerPushDBModel?{
    getDefaultRealm().use { realm ->
        realm.where(BannerPushDBModel::class.java).apply {
            equalTo("isShown",false)
        }.findFirst()?.let {
            if(it.isValid)
                return realm.copyFromRealm(it)
        }
    }
    return  null
}

fun saveBannerToDB(bannerDBPushModel : BannerPushDBModel){
    saveAndUpdateToDB(bannerDBPushModel)
}

fun saveAndUpdateNewOrdersToDB(orderId:String?){
    saveAndUpdateToDB(NewOrdersDbModel(orderId))
}

fun saveAndUpdateMobileNumberToDB(storeMobileNumberAndCountryCodeModel:StoreMobileNumberAndCountryCodeModel){
    saveAndUpdateToDB(storeMobileNumberAndCountryCodeModel)
}

/**
 * Returns null and saves nothing when storeDbModel is null.
 */
fun saveAndUpdateStoreProfileToDB(storeDbModel:StoreProfileDbModel?): Unit? {
    return storeDbModel?.let {
        saveAndUpdateToDB(it)
    }
}

fun savePushListenerToDB(pushListenerDbModel:PushListenerDbModel){
    saveAndUpdateToDB(pushListenerDbModel)
}

fun saveAndUpdateOrdersPushToDB(orderPushDbModel:OrderPushDbModel){
    saveAndUpdateToDB(orderPushDbModel)
}

fun saveAppBackgroundStateToDB(isBackground:Boolean){
    saveAndUpdateToDB(AppStateDbModel(isBackground))
}

/**
 * Replaces only the support count; orderCounts is carried over from the stored badge, or is null
 * when no badge exists.
 */
fun saveSupportBadgeToDB(count:Int){
    saveAndUpdateToDB(BadgeModel(supportCount = count,orderCounts = getBadgeFromDB()?.orderCounts))
}

/**
 * Upserts one order entry matched by orderId and fromid: the match is removed and a new entry with
 * driverChatCount 0 is appended, so saving (7, "A", 5) over (3, 0, "A", 5) leaves (7, 0, "A", 5)
 * at the end of the list.
 */
fun saveOrderBadgeToDB(count : Int, orderId: String?, fromid : Long?){

    val supportCount = getBadgeFromDB()?.supportCount ?: 0
    val orderCounts = getBadgeFromDB()?.orderCounts
    val orderItem = orderCounts?.find { it.orderId== orderId && it.fromid == fromid }
    orderItem?.let { orderCounts.remove(it) }

    // With no stored badge, orderCounts is null, so nothing is added and a badge with supportCount
    // 0 and null orderCounts is saved.
    orderCounts?.add(OrderBadgeModel(count,0,orderId,fromid))
    saveAndUpdateToDB(BadgeModel(supportCount= supportCount, orderCounts  = orderCounts))
}

/**
 * this method is used to create dummy realmobjects when they are not present in DB
 */
fun createDummyRealmObjectsIfNull(){
    // Placeholder rows give the managed getters a row to return instead of null.
    if(getPushListenerFromDB() == null){
        saveAndUpdateToDB(PushListenerDbModel())
    }

    if(getOrderPushFromDB() == null){
        saveAndUpdateToDB(OrderPushDbModel())
    }
    if(getBadgeFromDB() == null){
        saveAndUpdateToDB(BadgeModel(orderCounts = RealmList(), supportCount = 0))
    }
    if(getNewOrdersFromDB() == null){
        saveAndUpdateToDB(NewOrdersDbModel())
    }
}

fun getUserProfileFromDB():UserDbModel?{
    getDefaultRealm().use { realm ->
        return realm.where(UserDbModel::class.java).findFirst()?.let {
            if(it.isValid)
                realm.copyFromRealm(it)
            else null
        }
    }
}

//Use this for real-time data.
fun getManagedOrderPushFromDB():OrderPushDbModel?{
    // The realm is not closed here, so the returned object stays managed and reflects later
    // writes.
    return getDefaultRealm().where(OrderPushDbModel::class.java).findFirst()?.let {
            if(it.isValid)
                it
            else null
        }
}

fun getManagedProfileFromDB():UserDbModel?{
    return getDefaultRealm().where(UserDbModel::class.java).findFirst()?.let {
            if(it.isValid)
                it
            else null
        }
}

/**
 * Runs the caller's block on the managed first user row inside a transaction so its field changes
 * are written; does nothing when no valid row exists.
 */
fun updateUserProfileToDB(userModel: UserDbModel.() -> Unit){
    getDefaultRealm().transaction {
        val model = it.where(UserDbModel::class.java).findFirst()?.let {
            if(it.isValid) it else null
        }
        model?.let { model ->
            userModel(model)
        }
    }
}

//Use this for real-time data.
fun getManagedPushListenerFromDB():PushListenerDbModel?{
    return getDefaultRealm().where(PushListenerDbModel::class.java).findFirst()?.let {
            if(it.isValid)
                it
            else null
        }
}

/**
 * Returns detached copies of every stored new order, or an empty list when none are stored.
 */
fun getNewOrdersFromDB():List<NewOrdersDbModel>{
    getDefaultRealm().use {
        return it.copyFromRealm(it.where(NewOrdersDbModel::class.java).findAll())
    }
}

fun getMobileNumberFromDB():StoreMobileNumberAndCountryCodeModel?{
    getDefaultRealm().use { realm ->
        return realm.where(StoreMobileNumberAndCountryCodeModel::class.java).findFirst()?.let {
            if(it.isValid)
                realm.copyFromRealm(it)
            else null
        }
    }
}

/**
 * Works like updateUserProfileToDB for the store profile, passing the row as a plain parameter.
 */
fun updateStoreProfileToDB(storeDbModel: (StoreProfileDbModel) -> Unit)
{
    getDefaultRealm().transaction {
    var storeModel = it.where(StoreProfileDbModel::class.java).findFirst()?.let {
        if(it.isValid) it else null
        }
        storeModel?.let { model ->
            storeDbModel(model)
            }
    }
}

fun getStoreProfileFromDB():StoreProfileDbModel?{
    getDefaultRealm().use { realm ->
        return realm.where(StoreProfileDbModel::class.java).findFirst()?.let {
            if(it.isValid)
                realm.copyFromRealm(it)
            else null
        }
    }
}

fun getPushListenerFromDB():PushListenerDbModel?{
   getDefaultRealm().use { realm ->
       return realm.where(PushListenerDbModel::class.java).findFirst()?.let {
           if(it.isValid)
               realm.copyFromRealm(it)
           else null
       }
   }
}

/**
 * Falls back to false when no row exists, the row is invalid, or isBackgrounded is null.
 */
fun getBackgroundStateFromDB():Boolean{
    getDefaultRealm().use { realm ->
        realm.where(AppStateDbModel::class.java).findFirst()?.let {
            if(it.isValid){
                val model = realm.copyFromRealm(it)
                return model.isBackgrounded ?: false
            }
        }
    }
    return false
}

//Use this as an unmanaged object.
fun getOrderPushFromDB():OrderPushDbModel?{
    getDefaultRealm().use { realm ->
        return realm.where(OrderPushDbModel::class.java).findFirst()?.let {
            if(it.isValid)
                realm.copyFromRealm(it)
            else null
        }
    }
}

//Use this for real-time data.
fun getManagedBadgeFromDB():BadgeModel?{
    return getDefaultRealm().where(BadgeModel::class.java).findFirst()?.let {
            if(it.isValid)
                it
            else null
        }
}

//Use this as an unmanaged object.
fun getBadgeFromDB():BadgeModel?{
    getDefaultRealm().use { realm ->
        return realm.where(BadgeModel::class.java).findFirst()?.let {
            if(it.isValid)
                realm.copyFromRealm(it)
            else null
        }
    }
}
