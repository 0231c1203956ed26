/*
 * Keeps a socket connection alive as a sticky Android service and turns socket events into app
 * broadcasts. Each onStartCommand reads the requested action: a stop request ends the service, and
 * otherwise it starts SocketIO from the saved config and connects. It then registers the
 * connectivity receiver once, hooks push, error and config handlers, schedules a repeating
 * five-minute alarm that restarts the service, and arms one delayed ping. Regained connectivity,
 * the alarm and a successful reconnect all re-enter onStartCommand, so the lock and the receiver
 * flag stop those repeats from stacking pending pings or duplicate receiver registrations.
 */
package sa.raldano.pushservice.service

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.IBinder

import com.google.gson.Gson

import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

import sa.raldano.pushservice.enums.PushType
import sa.raldano.pushservice.manager.PreferenceManager
import sa.raldano.pushservice.manager.broadcastMessage
import sa.raldano.pushservice.manager.sendErrorToSlack
import sa.raldano.pushservice.manager.sendResponseToSlack
import sa.raldano.pushservice.model.ConnectionConfigurationModel
import sa.raldano.pushservice.util.Constants
import sa.raldano.pushservice.util.Lock
import sa.raldano.pushservice.util.Logger

class PushSocketService : Service() {

    /**
     * Overwritten on every onStartCommand and read again in onDestroy, so the most recently
     * received action decides whether the alarm is cancelled.
     */
    private var serviceAction = Constants.ACTION_START_SERVICE
    private val preferenceManager: PreferenceManager
            by lazy { PreferenceManager(this) }
    /**
     * Replaced with a new Timer before each ping, because a cancelled java.util.Timer cannot take
     * new tasks.
     */
    internal var socketReconnectTimer = Timer()
    private var socketPingTimer = Timer()
    /**
     * Held from the moment a ping is scheduled until that task runs, so repeated onStartCommand
     * calls leave at most one pending ping task.
     */
    internal var pingServerLock = Lock()
    private val alarmManager: AlarmManager by lazy {
        getSystemService(ALARM_SERVICE) as AlarmManager
    }
    private val connectivityChangeBroadcastReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Only a network that is connected or connecting triggers a reconnect; losing
                    // the network does nothing here.
                    if (intent?.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                        if (isInternetAvailable()) {
                            Logger.d("ConnectivityEstablished: Reconnecting Socket")
                            // A null intent makes onStartCommand treat this as a start request.
                            onStartCommand(null, 0, 0)
                        }
                    }
                }
            }

    /**
     * Keeps the receiver to one registration and prevents unregisterReceiver on a receiver that
     * was never registered, which Android rejects with an exception.
     */
    @Volatile
    private var isConnectivityReceiverRegistered = false

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        Logger.d(TAG, "onCreateCalled")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.d(TAG, "onStartCommand")
        // A null intent, as in a sticky restart or the internal calls, falls back to the start
        // action.
        serviceAction = intent?.getStringExtra(Constants.KEY_EXTRA_SERVICE_ACTION) ?: Constants.ACTION_START_SERVICE
        // stopSelf leads to onDestroy, where the stop action also cancels the alarm.
        if (validateActionToStopService()) return START_STICKY
        // With no saved config, the receiver, handlers, alarm and ping are all skipped.
        if (!establishSocketConnection()) return START_STICKY
        if (!isConnectivityReceiverRegistered) {
            registerConnectivityChangeReceiver()
        }
        registerSocketEvents()
        scheduleAlarm()
        pingServer()
        return START_STICKY
    }

    private fun pingServer() {
        if (pingServerLock.isUnlocked()) {
            pingServerLock.lock()
            // Timing: the ping is sent 300000 ms (five minutes) after scheduling, and the answer
            // must arrive within 5000 ms.
            socketPingTimer.schedule(object : TimerTask() {
                override fun run() {
                    Logger.d("Ping initiated")
                    // Reconnect unless the server answers the ping before the timer fires
                    socketReconnectTimer = Timer()
                    socketReconnectTimer.schedule(object : TimerTask() {
                        override fun run() {
                            reconnectSocket()
                        }
                    }, 5000L)
                    SocketIO.onPingServer {
                        socketReconnectTimer.cancel()
                    }
                    // The lock is released as soon as the ping is sent, not when it is answered,
                    // so the next onStartCommand can arm the next ping.
                    pingServerLock.release()
                }
            }, 300000L)
        }
    }

    internal fun reconnectSocket() {
        Logger.d("Socket Reconnect Initiated")
        SocketIO.disconnectSocket()
        // After a successful reconnect, onStartCommand runs again to re-arm handlers, the alarm
        // and the ping.
        if (establishSocketConnection()) {
            onStartCommand(null, 0, 0)
        }
    }

    @SuppressLint("NewApi")
    private fun registerSocketEvents() {
        SocketIO.onPushReceived {
            Logger.d(it.toString())
            if (preferenceManager.getSlackLogEnabled()) {
                sendResponseToSlack(
                        preferenceManager.getConfig(),
                        it.toString(),
                        PushType.SOCKET
                )
            }
            broadcastMessage(Constants.KEY_DATA, it.toString())
        }
        SocketIO.onErrorOccurred {
            Logger.d(it.toString())
            if (preferenceManager.getSlackLogEnabled()) {
                sendErrorToSlack(
                        preferenceManager.getConfig(),
                        it.toString(),
                        PushType.SOCKET
                )
            }
            broadcastMessage(Constants.KEY_ERROR, it.toString())
        }
        SocketIO.onConnectionConfig {
            var isHandledAsUser = false
            try {
                // The broadcast below runs only if reading "user" as a string threw; both failures
                // are logged and not rethrown.
                JSONObject(it.toString()).getString("user")
                Logger.d("Global Configuration Change: ${JSONObject(it.toString()).getString("user")}")
                isHandledAsUser = true
            } catch (exception: Exception) {
                Logger.d("Parsing as UserObject Exception : ${exception.message}")
            }
            if (!isHandledAsUser) {
                try {
                    broadcastMessage(Constants.KEY_DATA, JSONObject(it.toString()).getJSONObject("user").toString())
                } catch (exception: Exception) {
                    Logger.d("Parsing as UserObject Exception : ${exception.message}")
                }
            }
            // The whole payload is also parsed as a config model, and a missing options or log
            // value stores false.
            val configurationModel =
                    Gson().fromJson(it.toString(),
                            ConnectionConfigurationModel::class.java)
            preferenceManager.saveSlackLogEnabled(configurationModel?.options?.log ?: false)
        }
    }

    private fun validateActionToStopService(): Boolean {
        if (serviceAction == Constants.ACTION_STOP_SERVICE) {
            stopSelf()
            return true
        }
        return false
    }

    private fun establishSocketConnection(): Boolean {
        if (!SocketIO.isInitiated) {
            // Init runs once while SocketIO reports isInitiated, and returns false only when no
            // config has been saved.
            val config = PreferenceManager(this).getConfig() ?: return false
            SocketIO.init(config)
        }
        SocketIO.connect()
        return true
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Logger.d(TAG, "onTaskRemoved")
        // The alarm stays scheduled, so the service is started again on the next alarm.
        SocketIO.disconnectSocket()
    }

    override fun onDestroy() {
        Logger.d(TAG, "onDestroy")
        SocketIO.disconnectSocket()
        unRegisterConnectivityChangeReceiver()
        // Any other destroy keeps the alarm so it can revive the service.
        if (serviceAction == Constants.ACTION_STOP_SERVICE) {
            alarmManager.cancel(getPendingIntent())
        }
    }

    private fun scheduleAlarm() {
        // The first trigger is five minutes from now and it repeats every five minutes; inexact
        // delivery lets the system shift or batch it.
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + 300000,
                300000L,
                getPendingIntent()
        )
    }

    private fun getPendingIntent(): PendingIntent {
        // The fixed request code and FLAG_UPDATE_CURRENT return a matching PendingIntent each
        // time, so rescheduling replaces the alarm and cancel finds it. The intent carries no
        // action extra, so alarm starts count as start requests.
        return PendingIntent.getService(this, 2001,
                Intent(this, PushSocketService::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private fun registerConnectivityChangeReceiver() {
        registerReceiver(connectivityChangeBroadcastReceiver,
                IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
        isConnectivityReceiverRegistered = true
    }

    private fun unRegisterConnectivityChangeReceiver() {
        if (isConnectivityReceiverRegistered) {
            unregisterReceiver(connectivityChangeBroadcastReceiver)
        }
        // Reset even when nothing was registered, so the next start registers afresh.
        isConnectivityReceiverRegistered = false
    }

    private fun isInternetAvailable(): Boolean {
        val connectivityManager = getSystemService(
                Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val activeNetwork: NetworkInfo? =
                connectivityManager?.getActiveNetworkInfo()
        // A missing ConnectivityManager or no active network counts as offline.
        return activeNetwork?.isConnectedOrConnecting() ?: false
    }

    companion object {
        private const val TAG = "PushSocketService"
    }
}
