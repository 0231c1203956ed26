package sa.raldano.pushservice.bridge

import android.content.Context
import android.content.Intent

/**
 * Callback contract for push delivery. Implementers receive both token refreshes and incoming
 * messages, each with the caller's Context.
 */
interface PushMessageReceiver{
    /**
     * This is invoked when you receive a new Token
     * @param context - Context in which call is received
     * @param token - This is a fresh token
     */
    fun onNewToken(context: Context, token:String)

    /**
     * This fun is invoked when a message is received
     * @param context - Context in which call is received
     * @param message - This is an Intent with the data of Notification and Message
     */
    fun onMessageReceived(context: Context,message: Intent)

}
