/*
 * Broadcast entry point for push messages: logs the data and error extras, then hands a non-null
 * intent to PushMessageDispatcher, or logs a note when the intent is null.
 */
package com.raldano.tmmmtmerchant.pushhandler

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.raldano.tmmmtmerchant.util.logD

class SocketPushReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    logD(intent?.getStringExtra("data"))
    logD(intent?.getStringExtra("error"))
    if (intent != null) {
      PushMessageDispatcher.handleMessage(context, intent)
    } else {
      logD("Null intent received from Push")
    }
  }
}
