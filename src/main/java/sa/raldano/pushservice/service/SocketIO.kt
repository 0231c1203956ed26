/*
 * Holds one process-wide Socket.IO client. init must run first: it builds the OkHttp transport,
 * the connection query and the socket, and until then every public or internal entry point either
 * returns early or reaches the uninitialized lateinit socket. connect() attaches lifecycle
 * listeners and opens the socket. connect(token, callback) runs the callback at once if the socket
 * is already connected, and otherwise keeps it until onConnect runs and clears all pending
 * callbacks. on, emit and off track the event names the app uses, and the internal hooks replace
 * any earlier listener for the push, ping, error and config events.
 */
package sa.raldano.pushservice.service

import android.util.Log

import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import io.socket.emitter.Emitter

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.TimeUnit

import javax.net.ssl.HttpsURLConnection

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import sa.raldano.pushservice.Config
import sa.raldano.pushservice.util.Logger

object SocketIO {
    private const val TAG = "SocketIO"
    private const val EVENT_PUSH_NOTIFICATION = "pushMessage"
    private const val EVENT_LAST_SEEN = "lastSeen"
    private const val EVENT_CONNECTION_CONFIG = "connectionConfig"
    /**
     * Pending connect callbacks keyed by token; a second callback with the same token replaces the
     * first before it runs.
     */
    private val connectionCallbackList: MutableMap<String, (() -> Unit)> = HashMap()
    /**
     * Event names recorded by on() and emit(), so that off() can detach exactly these.
     */
    private var userSocketEvents: MutableSet<String> = HashSet()
    private lateinit var config: Config

    @Volatile
    internal var isInitiated: Boolean = false

    private lateinit var socket: Socket

    internal fun init(config: Config) {
        // A second init is ignored; reInitiate() clears this flag to allow rebuilding.
        if (isInitiated) {
            Log.d(TAG, "Socket Already Initiated, Call reInitiate() method")
            return
        }
        this.config = config


        val okHttpClient =
            OkHttpClient.Builder()
                .addInterceptor(HttpLoggingInterceptor().setLevel(
                    if (Logger.enableLog) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE))
                .connectTimeout(40, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .writeTimeout(40, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .hostnameVerifier { hostname, sslSession ->
                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, sslSession)
                }
                .build()


        IO.setDefaultOkHttpWebSocketFactory(okHttpClient)
        IO.setDefaultOkHttpCallFactory(okHttpClient)

        val options = IO.Options()
        // The query is sent as plain concatenation, e.g.
        // pkid=7&type=2&sessionId=abc&versionCode=12&appCode=X.
        options.forceNew = true
        options.query = "pkid=" + config.pkid + "&type=" + config.userType + "&sessionId="+
                config.sessionId + "&versionCode=" + config.versionCode + "&appCode=" + config.appCode.code
        options.reconnection = true
        // After a drop, the client tries to reconnect at most 10 times.
        options.reconnectionAttempts = 10
        // A JVM system property, when set, takes precedence over config.baseUrl as the server
        // address.
        socket = IO.socket(System.getProperty("standin.server") ?: config.baseUrl, options)
        isInitiated = true
        Logger.d(TAG, "Socket Initialized")
    }

    @Synchronized
    internal fun connect(token: String, callback: () -> Unit) {

        if (!isInitiated) {
            Logger.d("Socket not initialized")
            return
        }
        Logger.d(TAG, "Socket isConnected: ${socket.connected()}")

        if (socket.connected())
            callback()
        else {
            connectionCallbackList[token] = callback
        }
    }

    @Synchronized
    internal fun connect() {
        if (!isInitiated) {
            Logger.d("Socket not initialized")
            return
        }

        if (socket.connected())
            return

        off(Socket.EVENT_CONNECT, Socket.EVENT_DISCONNECT, Socket.EVENT_RECONNECT)
        socket.on(Socket.EVENT_CONNECT, onConnect())
        socket.on(Socket.EVENT_DISCONNECT, onDisconnect())
        socket.on(Socket.EVENT_RECONNECT, onReconnect())
        socket.connect()
    }

    /**
     * Needs an earlier init, because socket is lateinit and disconnect() would throw otherwise.
     */
    internal fun reInitiate(config: Config) {
        isInitiated = false
        socket.disconnect()
        init(config)
    }

    private fun onConnect(): Emitter.Listener = Emitter.Listener {
        // Each pending callback runs once; the list is emptied afterwards. Guarded by the same lock
        // as connect(token, callback), which adds to it from other threads.
        synchronized(this) {
            connectionCallbackList.forEach { (_, callback) ->
                callback.invoke()
            }
            connectionCallbackList.clear()
        }
        Logger.d(TAG, "Socket Connected")
    }

    private fun onDisconnect() = Emitter.Listener {
        Logger.d(TAG, "Socket Disconnected")
    }

    private fun onReconnect() = Emitter.Listener {
        Logger.d(TAG, "Socket Reconnected")
    }

    /**
     * With no arguments, it[0] throws, and the catch only logs. An exception thrown by the
     * callback also skips the acknowledgement.
     */
    internal fun onPushReceived(onPushReceived: (response: Any) -> Unit) {
        socket.off(EVENT_PUSH_NOTIFICATION)
        socket.on(EVENT_PUSH_NOTIFICATION) {
            try {
                onPushReceived(it[0])
                // The server expects an acknowledgement passed as the last argument
                val ack = it[it.size - 1]

                if (ack is Ack)
                    ack.call()

            } catch (ex: Exception) {
                Logger.d(TAG, "Exception in onPushReceived")
            }
        }
    }

    /**
     * Any earlier listener for lastSeen is removed, then the ping is emitted; the server's reply
     * array goes straight to ack.
     */
    internal fun onPingServer(ack: (response: Array<out Any>) -> Unit ) {
        socket.off(EVENT_LAST_SEEN)
        socket.emit(EVENT_LAST_SEEN, "Acknowledgement", Ack {
            ack.invoke(it)
        })
    }

    internal fun onErrorOccurred(onError: (response: Any) -> Unit ){
        socket.off(Socket.EVENT_ERROR)
        socket.on(Socket.EVENT_ERROR) {
            // For example, "42" is forwarded, while "timeout" fails toInt and is only logged.
            try {
                // Only numeric error codes are forwarded to the callback
                it[0].toString().toInt()
                onError.invoke(it[0])
            } catch (ex: Exception) {
                try {
                    Logger.d("Socket Error: ${it[0]}")
                }catch (ex: Exception){
                    ex.printStackTrace()
                }
            }
        }
    }

    internal fun onConnectionConfig(config: (response: Any) -> Unit){
        socket.off(EVENT_CONNECTION_CONFIG)
        socket.on(EVENT_CONNECTION_CONFIG) {
            Logger.d(TAG, "Socket Configuration Received")
            try {
                Logger.d(TAG, it[0].toString())
                // A non-null first argument is passed to the callback; an empty argument array
                // throws and ends up in the catch.
                if(it[0] != null)
                    config.invoke(it[0])
                else
                    Logger.d("Socket Configuration: argument null")
            } catch (ex: Exception) {
                Logger.d("Socket Configuration: exception")
            }
        }
    }

    fun on(event: String, listener: Emitter.Listener) {

        if (!isInitiated) //Socket not initialized
            return

        userSocketEvents.add(event)
        socket.on(event, listener)
    }

    fun emit(event: String, vararg arg: Any) {

        if (!isInitiated) //Socket not initialized
            return

        userSocketEvents.add(event)
        socket.emit(event, *arg)
    }

    /**
     * Loops over a copy, so removing entries from the set during the loop is allowed.
     */
    fun off() {
        if (!isInitiated) //Socket not initialized
            return

        for (event in userSocketEvents.toList()) {
            socket.off(event)
            userSocketEvents.remove(event)
        }
    }

    fun off(vararg events: String) {
        if (!isInitiated) //Socket not initialized
            return

        for (event in events) {
            // Only names recorded by on() or emit() are detached; any other name is ignored.
            if (userSocketEvents.remove(event)) {
                socket.off(event)
            }
        }
    }

    internal fun stopSocketService(){
    }

    internal fun disconnectSocket() {
        if (!isInitiated) //Socket not initialized
            return

        try {
            // All listeners are removed before disconnecting, so no handlers fire during or after
            // the disconnect.
            socket.off()
            socket.disconnect()
        } catch (e: Exception) { e.printStackTrace() }
    }
}
