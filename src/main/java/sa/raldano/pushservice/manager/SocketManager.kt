/*
 * Singleton entry point that configures the push socket, keeps the app's push receiver, and starts
 * or stops PushSocketService around socket connections. setConfiguration stores a
 * SocketConfiguration that becomes a Config only later, on a connect() made while SocketIO is not
 * initiated. init() then sets up SocketIO, saves the config through PreferenceManager and
 * registers the OneSignal id listener. disconnect() stops the service after a delay that a later
 * connect() cancels. clearData() stops it at once, marks SocketIO as not initiated and wipes the
 * stored preferences. Only the application context is kept in this object.
 */
package sa.raldano.pushservice.manager

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import com.google.firebase.iid.FirebaseInstanceId
import com.onesignal.OneSignal
import sa.raldano.pushservice.Config
import sa.raldano.pushservice.bridge.PushMessageReceiver
import sa.raldano.pushservice.bridge.SocketConfiguration
import sa.raldano.pushservice.service.PushSocketService
import sa.raldano.pushservice.service.SocketIO
import sa.raldano.pushservice.util.Constants
import sa.raldano.pushservice.util.Logger

@SuppressLint("StaticFieldLeak")
object SocketManager {

    private var context: Context? = null
    private var pushReceiver: PushMessageReceiver? = null
    /**
     * Handler() binds to the Looper of the thread that first touches SocketManager, and it throws
     * if that thread has none.
     */
    private val disconnectionHandler = Handler()
    private var configuration: SocketConfiguration? = null

    @Deprecated(message = "Add setConfiguration() in Application class instead")
    fun init(context: Context, config: Config): SocketManager {
        this.context = context.applicationContext
        SocketIO.init(config)
        PreferenceManager(context.applicationContext).saveConfig(config)
        addOneSignalStateChangeListener(context)
        return this
    }

    fun setConfiguration(context: Context, configuration: SocketConfiguration): SocketManager {
        this.context = context.applicationContext
        this.configuration = configuration
        return this
    }

    fun initOneSignal(application: Application): SocketManager {
        try {
            // Notifications are not shown while the app is in focus, and the device is
            // unsubscribed when notifications are turned off. Any failure is only printed.
            OneSignal.startInit(application)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return this
    }
    private fun addOneSignalStateChangeListener(context: Context) {
        try {
            // The OneSignal user id is forwarded as the payload of sendOneSignalKey.
            OneSignal.idsAvailable { userId, _ ->

                Logger.d("OneSignal UserId: $userId")

                context.sendOneSignalKey(userId)
            }
        }catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setPushReceiver(pushReceiver: PushMessageReceiver) {
        this.pushReceiver = pushReceiver
    }

    internal fun getPushReceiver(): PushMessageReceiver? = pushReceiver


    fun getToken(block: (token: String) -> Unit) {
        val firebaseInstanceId = FirebaseInstanceId.getInstance()
        // The block runs only on success; a failed token fetch calls nothing.
        firebaseInstanceId.instanceId.addOnSuccessListener {
            block(it.token)
        }
    }


    private fun init() {
        // Returns without initialising when setConfiguration was never called or the configuration
        // yields null. connect() still goes on to SocketIO.connect in that case.
        val appContext = context ?: return
        val configuration = this.configuration?.getConfiguration(appContext) ?: return
        SocketIO.init(configuration)
        PreferenceManager(appContext).saveConfig(configuration)
        addOneSignalStateChangeListener(appContext)
    }

    fun connect(token: String, callback: () -> Unit): SocketManager {
        if (!SocketIO.isInitiated) init()
        SocketIO.connect(token, callback)
        // Drops every pending post on this handler, and the only thing posted to it is the delayed
        // stop from disconnect().
        disconnectionHandler.removeCallbacksAndMessages(null)
        context?.run {
            startPushService(this)
        }
        return this
    }


    fun reInitiate(context: Context, config: Config): SocketManager {
        // Only resets SocketIO and overwrites the saved config. It neither updates the stored
        // context nor registers the OneSignal listener.
        SocketIO.reInitiate(config)
        PreferenceManager(context.applicationContext).saveConfig(config)
        return this
    }

    fun enableLogging(enable: Boolean): SocketManager {
        Logger.enableLog = enable
        return this
    }

    fun disconnect() {
        SocketIO.disconnectSocket()
        // The service is stopped after a delay; a new connect() cancels this.
        disconnectionHandler.postDelayed({
            context?.run {
                stopPushService(this)
            }
        }, 5000)

    }

    fun clearData() {
        SocketIO.disconnectSocket()
        // Resetting the flag makes the next connect() run init() again from the stored
        // SocketConfiguration.
        SocketIO.isInitiated = false
        context?.run {
            stopPushService(this)
        }

        context?.run {
            // This also clears the Slack log flag, because clear() wipes the whole preferences
            // file.
            PreferenceManager(this).clear()
        }
    }

    private fun startPushService(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and above nothing is started unless the device is interactive. Any exception
            // from startService is only logged.
            if(!context.isSystemInteractive()) return
        }

        try {
            val intent = Intent(context, PushSocketService::class.java)
            intent.putExtra(Constants.KEY_EXTRA_SERVICE_ACTION, Constants.ACTION_START_SERVICE)
            context.startService(intent)
        } catch (e: Exception) {
            Logger.d("unable to start the service ${e.message}")
        }
    }

    internal fun stopPushService(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The stop request is also sent through startService, carrying the stop action, so
            // PushSocketService gets it as a start command. On O and above it is skipped while the
            // device is not interactive, which leaves the service running.
            if(!context.isSystemInteractive()) return
        }

        try {
            val intent = Intent(context, PushSocketService::class.java)
            intent.putExtra(Constants.KEY_EXTRA_SERVICE_ACTION, Constants.ACTION_STOP_SERVICE)
            context.startService(intent)
        } catch (e: Exception) {
            Logger.d("unable to stop the service ${e.message}")
        }
    }

}
