/*
 * Receives callbacks from the push service bridge. Incoming messages are logged and passed to
 * PushMessageDispatcher, and a new token is sent to the server only while a user profile exists.
 */
package com.raldano.tmmmtmerchant.pushhandler

import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.annotation.RequiresApi
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.logD
import com.raldano.tmmmtmerchant.util.serviceApi
import sa.raldano.pushservice.bridge.PushMessageReceiver

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class SocketMessagingService : PushMessageReceiver {

  override fun onMessageReceived(context: Context, message: Intent) {
    logD("data: ${message.getStringExtra("data")}")
    logD("error: ${message.getStringExtra("error")}")
    // The application context is passed rather than the callback's own context, so anything the
    // dispatcher keeps is tied to the app's lifetime.
    PushMessageDispatcher.handleMessage(context.applicationContext, message)
  }

  override fun onNewToken(context: Context, token: String) {
    logD("FCM Token received")
    val userProfile = getUserProfileFromDB() // Send the new FCM token only if the user is logged in
    userProfile?.let { callServiceToUpdateFire(token) }
  }

  private fun callServiceToUpdateFire(fcmId: String) {
    // Only Success and Failure are logged; any other result is ignored, and nothing retries a
    // failed update.
    serviceApi.updateDeviceId(fcmId).call { service, response, result ->
      when (result) {
        Result.Success -> {
          service?.let { logD("FCM Id updated: status - ${it.status}") }
        }
        Result.Failure -> {
          logD("FCM Id update failed: ${response?.errorCode}")
        }
        else -> Unit
      }
    }
  }
}
