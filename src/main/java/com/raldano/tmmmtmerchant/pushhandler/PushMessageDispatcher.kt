/*
 * Routes incoming push intents by reading the "data" JSON extra, parsing it into a PushModel and
 * branching on its type. Depending on the type it updates badge counts, stores order or banner
 * records, forces a logout, or opens the support chat, and often also posts a notification through
 * PushNotificationManager. The singleton keeps the application context set by handleMessage, and
 * every private helper reads it, so handleMessage must run before anything else here. The
 * externally settable showSupportPopUp flag decides how live-chat pushes surface.
 */
package com.raldano.tmmmtmerchant.pushhandler

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.support.annotation.StringRes
import com.google.gson.Gson
import com.raldano.tmmmtmerchant.activity.ChatSupportActivity
import com.raldano.tmmmtmerchant.activity.HomeActivity
import com.raldano.tmmmtmerchant.activity.RouterActivity
import com.raldano.tmmmtmerchant.db.BadgeModel
import com.raldano.tmmmtmerchant.db.BannerPushDBModel
import com.raldano.tmmmtmerchant.db.OrderPushDbModel
import com.raldano.tmmmtmerchant.db.getBackgroundStateFromDB
import com.raldano.tmmmtmerchant.db.getBadgeFromDB
import com.raldano.tmmmtmerchant.db.getPushListenerFromDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateNewOrdersToDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateOrdersPushToDB
import com.raldano.tmmmtmerchant.db.saveBannerToDB
import com.raldano.tmmmtmerchant.db.saveOrderBadgeToDB
import com.raldano.tmmmtmerchant.db.saveSupportBadgeToDB
import com.raldano.tmmmtmerchant.db.savePushListenerToDB
import com.raldano.tmmmtmerchant.dialog.ChatSupportDialogActivity
import com.raldano.tmmmtmerchant.model.PushModel
import com.raldano.tmmmtmerchant.util.logoutFromBackground
import com.raldano.tmmmtmerchant.util.toast
import com.raldano.tmmmtmerchant.util.logD

@SuppressLint("StaticFieldLeak")
object PushMessageDispatcher {
    /**
     * The lateinit field is filled on each handleMessage call; touching it before the first call
     * throws.
     */
    private lateinit var context: Context
    /**
     * When true, a "livechat" push opens ChatSupportDialogActivity directly; when false, it only
     * posts a notification.
     */
    var showSupportPopUp = true

    private const val EXTRA_TYPE_ERROR = "error"
    private const val EXTRA_TYPE_DATA = "data"


    fun handleMessage(context: Context, intent: Intent) {
        // Stores the application context rather than the caller's, so the static field does not
        // hold on to an activity or receiver.
        PushMessageDispatcher.context = context.applicationContext
        val data = intent.getStringExtra(EXTRA_TYPE_DATA)
        // Without a data extra, the push is treated as a failure: the "error" extra, possibly
        // null, is only logged.
        if (data == null) {
            val error = intent.getStringExtra(EXTRA_TYPE_ERROR)
            handleError(error)
            return
        }
        processData(data)
    }

    private fun processData(data: String) {
        val pushModel = if (data != null){
            Gson().fromJson(data, PushModel::class.java)
        }else{
            null
        }

        logD("Push Model: ${pushModel}")
        // If Gson yields null or the type matches none of the branches, nothing happens and the
        // push is silently dropped.
        when (pushModel?.type) {
            "promotion" -> saveAndUpdateBanner(data)

            "chat" ->{
                increaseOrderBadgeCount(pushModel.orderid, pushModel.fromid)
                // With an Intent and a flag as positional arguments, this resolves to the last
                // overload, which posts whenever the alert is non-empty regardless of background
                // state.
                showNotification(pushModel.alert, Intent(context, HomeActivity::class.java), PushNotificationManager.IntentFlag.CLEAR_TOP)
            }

            "forcelogout" -> showForceLogoutAlert()

            "neworderreq" -> {
                // A new request is recorded by order id as well as in the general order-push
                // record below.
                saveAndUpdateNewOrdersToDB(pushModel.orderid)
                pushNotifyToLiveData(pushModel)
                // Because alert is a String here, this resolves to the Class-based String
                // overload, which posts whenever the alert is non-empty.
                showNotification(pushModel.alert, RouterActivity::class.java,false, PushNotificationManager.IntentFlag.CLEAR_TASK)
            }

            "order_cancelled" -> {
                pushNotifyToLiveData(pushModel)
                showNotification(pushModel.alert, RouterActivity::class.java,false, PushNotificationManager.IntentFlag.CLEAR_TASK)
            }

            "order_expired" -> {
                pushNotifyToLiveData(pushModel)
                showNotification(pushModel.alert, RouterActivity::class.java,false, PushNotificationManager.IntentFlag.CLEAR_TASK)
            }

            "truck_loaded" -> {
                pushNotifyToLiveData(pushModel)
                showNotification(pushModel.alert, RouterActivity::class.java,false, PushNotificationManager.IntentFlag.CLEAR_TASK)
            }

            "orderended" -> {
                pushNotifyToLiveData(pushModel)
                showNotification(pushModel.alert, RouterActivity::class.java,false, PushNotificationManager.IntentFlag.CLEAR_TASK)
            }

            "offline" -> pushNotifyToLiveData(pushModel)

            "foodready" -> {
                pushNotifyToLiveData(pushModel)
                showNotification(pushModel.alert, RouterActivity::class.java,false, PushNotificationManager.IntentFlag.CLEAR_TASK)}

            "livechat" -> {
                increaseSupportBadgeCount()
                if (showSupportPopUp) {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                    // application context, not from an activity.
                    context.startActivity(Intent(context, ChatSupportDialogActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } else {
                    showNotification(pushModel.alert, ChatSupportActivity::class.java, flag = PushNotificationManager.IntentFlag.CLEAR_TOP)
                }
            }
        }
    }

    private fun showForceLogoutAlert() {
        context.logoutFromBackground()
    }

    private fun pushNotifyToLiveData(pushModel: PushModel) {
        // Copies the push fields into an OrderPushDbModel and hands it to
        // saveAndUpdateOrdersPushToDB, whatever the order type.
        saveAndUpdateOrdersPushToDB(OrderPushDbModel(pushModel.orderid, pushModel.pushId, pushModel.alert, pushModel.userPkid, pushModel.type, pushModel.badge))
    }

    private fun saveAndUpdateBanner(data: String) {
        // The raw JSON is parsed a second time, now as BannerPushDBModel, so banner fields come
        // straight from the payload.
        saveBannerToDB(Gson().fromJson(data, BannerPushDBModel::class.java))
        val pushListenerModel = getPushListenerFromDB()
        // bannerReceived is set only when a listener record already exists; otherwise none is
        // created.
        if (pushListenerModel != null) {
            pushListenerModel.apply { this.bannerReceived = true }.also { savePushListenerToDB(it) }
        }
    }

    private fun handleError(error: String?) {
        logD(error)
    }

    private fun increaseOrderBadgeCount(orderId: String?, fromid: Long?) {
        var chatCount = 0
        val totalBadge = getBadgeFromDB()
        // Matches on both order id and sender id, so each sender in an order keeps its own
        // counter.
        val orderBadge = totalBadge?.orderCounts?.firstOrNull { it.orderId == orderId && it.fromid == fromid }
        if (orderBadge != null) {
            chatCount = orderBadge.chatCount ?: 0
        }

        // Pre-increment saves the stored count plus one: a stored 2 becomes 3, and a missing entry
        // or null count becomes 1.
        saveOrderBadgeToDB(++chatCount, orderId, fromid)
    }

    private fun increaseSupportBadgeCount() {
        val badgeModel: BadgeModel? = getBadgeFromDB()
        // A missing badge record or null supportCount counts as 0, so the first support push saves
        // 1.
        var chatCount = badgeModel?.supportCount ?: 0
        saveSupportBadgeToDB(++chatCount)
    }

    private fun showNotification(@StringRes message: Int, clazz: Class<*>, showToast: Boolean = false, flag: PushNotificationManager.IntentFlag? = null) {
        if (getBackgroundStateFromDB()) {
            val msg = context.getString(message)
            PushNotificationManager.showNotification(context, msg, clazz, flag)
        } else if (showToast) {
            context.toast(message)
        }
    }

    /**
     * Posts the notification whenever the message is non-empty; background state and showToast do
     * not change the outcome.
     */
    private fun showNotification(message: String?, clazz: Class<*>, showToast: Boolean = false, flag: PushNotificationManager.IntentFlag? = null) {
        if (!message.isNullOrEmpty()) {
            if (getBackgroundStateFromDB()) {
                PushNotificationManager.showNotification(context, message, clazz, flag)
            } else {
                PushNotificationManager.showNotification(context, message, clazz, flag)
            }
        }
    }

    private fun showNotification(message: String?, intent: Intent, showToast: Boolean = false, flag: PushNotificationManager.IntentFlag? = null) {
        if (!message.isNullOrEmpty()) {
            if (getBackgroundStateFromDB()) {
                PushNotificationManager.showNotification(context, message, intent, flag)
            } else if (showToast) {
                context.toast(message)
            }
        }
    }

    /**
     * Has no background-state check, so callers get a notification even while the app is in the
     * foreground.
     */
    private fun showNotification(message: String?, intent: Intent, flag: PushNotificationManager.IntentFlag? = null) {
        if (!message.isNullOrEmpty()) {
            PushNotificationManager.showNotification(context, message, intent, flag)
        }
    }
}
