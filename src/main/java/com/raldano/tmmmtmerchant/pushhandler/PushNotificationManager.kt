/*
 * Posts push messages as system notifications that open an activity when tapped. Each titled
 * overload clears the app's earlier notifications and makes sure the channel exists. It then wraps
 * the target in a PendingIntent with an optional flag, builds an expandable notification and posts
 * it under a random ID. The title-less overloads pass null on to the matching titled version, so
 * the titled ones hold all the logic. Channel creation runs before every build because on Android
 * 8.0 and above a notification posted to a missing channel is not shown.
 */
package com.raldano.tmmmtmerchant.pushhandler

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import android.support.annotation.DrawableRes
import android.support.v4.app.NotificationCompat
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.util.addClearTaskFlag
import com.raldano.tmmmtmerchant.util.addClearTopFlag

object PushNotificationManager {

  /**
   * Chooses which task-clearing flag is added to the launch intent; null adds none.
   */
  enum class IntentFlag { CLEAR_TASK, CLEAR_TOP }

  /**
   * The same ID goes to the builder and to the channel, so the two must stay equal.
   */
  private const val CHANNEL_ID = "1001"
  private const val GROUP_ID = "G-1002"

  private const val NOTIFICATION_CHANNEL_NAME = "Merchant"
  private const val NOTIFICATION_GROUP_NAME = "G-Merchant"

  fun showNotification(
    context: Context,
    title: String?,
    message: String,
    clazz: Class<*>,
    flags: IntentFlag? = null,
    @DrawableRes icon: Int? = null
  ) {
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Removes every notification this app has posted, so earlier ones are replaced by this one.
    notificationManager.cancelAll()
    createNotificationChannel(context)
    val intent = Intent(context, clazz)
    flags?.let { intentFlag ->
      when (intentFlag) {
        IntentFlag.CLEAR_TASK -> intent.addClearTaskFlag()
        IntentFlag.CLEAR_TOP -> intent.addClearTopFlag()
        else -> Unit
      }
    }
    // With request code 0 and FLAG_UPDATE_CURRENT, a later notification whose intent matches this
    // one reuses the same PendingIntent, and its extras are overwritten by the newest.
    val pendingIntent =
      PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    val mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setStyle(NotificationCompat.BigTextStyle().bigText(message))
      .setContentText(message)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .setSmallIcon(R.drawable.ic_merchant_transparent)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    // Without a title only the message text is shown.
    title?.let {
      mBuilder.setContentTitle(it)
    }
    icon?.let {
      mBuilder.setLargeIcon(getBitmap(context, it))
    }

    val notification = mBuilder.build()

    notificationManager.notify(getRandomNumber(), notification)
  }

  fun showNotification(
    context: Context,
    title: String?,
    message: String,
    intent: Intent,
    flags: IntentFlag? = null,
    @DrawableRes icon: Int? = null
  ) {
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    notificationManager.cancelAll()
    createNotificationChannel(context)
    // Same steps as the Class overload, except the caller builds the Intent, so any extras it
    // carries reach the opened activity.
    flags?.let { intentFlag ->
      when (intentFlag) {
        IntentFlag.CLEAR_TASK -> intent.addClearTaskFlag()
        IntentFlag.CLEAR_TOP -> intent.addClearTopFlag()
        else -> Unit
      }
    }
    val pendingIntent =
      PendingIntent.getActivity(context, 0 /* Request code */, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    val mBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
      .setStyle(NotificationCompat.BigTextStyle().bigText(message))
      .setContentText(message)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .setSmallIcon(R.drawable.ic_merchant_transparent)
      .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
    title?.let {
      mBuilder.setContentTitle(it)
    }
    icon?.let {
      mBuilder.setLargeIcon(getBitmap(context, it))
    }
    val notification = mBuilder.build()

    notificationManager.notify(getRandomNumber(), notification)
  }

  /**
   * Delegates with a null title, so no content title is set.
   */
  fun showNotification(
    context: Context,
    message: String,
    clazz: Class<*>,
    flags: IntentFlag? = null,
    @DrawableRes icon: Int? = null
  ) {
    showNotification(context, null, message, clazz, flags, icon)
  }

  fun showNotification(
    context: Context,
    message: String,
    intent: Intent,
    flags: IntentFlag? = null,
    @DrawableRes icon: Int? = null
  ) {
    showNotification(context, null, message, intent, flags, icon)
  }

  private fun getBitmap(context: Context, @DrawableRes icon: Int): Bitmap {
    return BitmapFactory.decodeResource(context.resources, icon)
  }

  /**
   * Math.random() is in [0, 1), so multiplying by 5000 and truncating gives 0 to 4999, and adding
   * 1 gives 1 to 5000; for example 0.42 gives 2100 + 1 = 2101.
   */
  private fun getRandomNumber(): Int {
    return (Math.random() * (5000 - 1 + 1)).toInt() + 1
  }

  private fun createNotificationChannel(ctx: Context) {
    // Channels exist only from API 26; below that the builder's channel ID is ignored.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager = ctx.getSystemService(NotificationManager::class.java)
      val mChannel = NotificationChannel(
        CHANNEL_ID,
        NOTIFICATION_CHANNEL_NAME,
        NotificationManager.IMPORTANCE_DEFAULT
      )
      notificationManager.createNotificationChannel(mChannel)
    }
  }
}
