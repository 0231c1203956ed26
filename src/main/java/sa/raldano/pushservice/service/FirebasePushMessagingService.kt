/*
 * Receives push messages, turns each into one message string, optionally reports it to Slack and
 * then broadcasts it. Messages whose data has a "custom" key are treated as OneSignal payloads;
 * all others are treated as plain FCM data. New tokens go to sendToken.
 */
package sa.raldano.pushservice.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import sa.raldano.pushservice.enums.PushType
import sa.raldano.pushservice.manager.broadcastMessage
import sa.raldano.pushservice.manager.sendResponseToSlack
import sa.raldano.pushservice.manager.sendToken
import sa.raldano.pushservice.util.Constants
import sa.raldano.pushservice.util.Logger
import sa.raldano.pushservice.util.preferenceManager
import sa.raldano.pushservice.util.toJson

internal class FirebasePushMessagingService : FirebaseMessagingService() {

  override fun onMessageReceived(remoteMessage: RemoteMessage?) {
    super.onMessageReceived(remoteMessage)
    // A null message logs as an empty string; this value is only logged.
    val data = (remoteMessage?.data ?: "").toString()
    Logger.d(data)
    remoteMessage?.let {
      if (it.data.keys.contains("custom")) {

        try {
          // The "custom" value must be a JSON string, and its nested "a" object becomes the
          // message.
          val json = JSONObject(it.data["custom"] as String)

          val message = json.getJSONObject("a").toString()

          Logger.d("OneSignal Message: $message")

          sendBroadCast(PushType.ONE_SIGNAL, message)
        } catch (e: Exception) {
          e.printStackTrace()
        }
      } else {
        // The whole data map is serialized to JSON as the message.
        val firebaseMessage = it.data.toJson()
        Logger.d("Firebase Message: $firebaseMessage")
        sendBroadCast(PushType.FCM, firebaseMessage)
      }

    }
  }

  override fun onNewToken(token: String?) {
    sendToken(token)
  }

  private fun sendBroadCast(pushType: PushType, message: String) {
    // Slack reporting, when enabled, runs before the broadcast, and the broadcast happens either
    // way.
    if (preferenceManager.getSlackLogEnabled()) {
      sendResponseToSlack(preferenceManager.getConfig(), message, pushType)
    }
    broadcastMessage(Constants.KEY_DATA, message)
  }

}
