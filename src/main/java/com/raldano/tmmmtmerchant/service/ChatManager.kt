/*
 * Runs the merchant's order chats and support chat over a shared Socket.IO connection. Join, send,
 * load-more and leave calls emit events, and most of them take an Ack whose arguments are parsed
 * with Gson. In those acks, args[0] is treated as an error and args[1] as the payload. Every
 * result is posted to the main thread through one Handler. The listen methods register socket
 * handlers that read the stored listener fields each time an event arrives, so replacing or
 * clearing a field redirects or drops later events.
 */
package com.raldano.tmmmtmerchant.service

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.enums.Result.Failure
import com.raldano.tmmmtmerchant.enums.Result.Success
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.model.JoinChatModel
import com.raldano.tmmmtmerchant.model.JoinSupportResponseModel
import com.raldano.tmmmtmerchant.model.LoadMoreMessageModel
import com.raldano.tmmmtmerchant.model.MessageModel
import com.raldano.tmmmtmerchant.model.Service
import com.raldano.tmmmtmerchant.util.logD
import com.raldano.tmmmtmerchant.util.toJSONObject
import com.raldano.tmmmtmerchant.warehouse.Constants
import io.socket.client.Ack
import io.socket.emitter.Emitter
import org.json.JSONObject
import sa.raldano.pushservice.service.SocketIO

/**
 * A singleton, so the listener fields and the handler are shared by every screen that uses it.
 */
object ChatManager {
    private const val KEY_ID = "_id"
    private const val EVENT_RECEIVE_MESSAGE = "savedMessage"
    private const val EVENT_MESSAGE_SUPPORT = "messageSupport"
    private const val EVENT_SEND_MESSAGE_SUPPORT = "messageSupportTwo"
    private const val EVENT_SEND_MESSAGE = "newMessage"
    private const val EVENT_LOAD_MORE = "messageLoadMore"
    private const val EVENT_LEAVE = "leave"
    private const val EVENT_LEAVE_SUPPORT = "leavesupport"
    private const val EVENT_JOIN = "join"
    private const val EVENT_JOIN_SUPPORT = "joinSupport"
    private const val EVENT_START_TYPING = "startTyping"
    private const val EVENT_STOP_TYPING = "stopTyping"

    /**
     * Both listenMessageSupport and listenMessageChat write this one field, so whichever was
     * called last receives messages from both events.
     */
    private var messageListener: MessageListener? = null
    private var typingListener: TypingListener? = null
    /**
     * Read on each use, so a merchant who signs in later is the one who joins.
     */
    private val userModel get() = getUserProfileFromDB()
    /**
     * Socket acks and events are posted here, so every callBack and listener runs on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    fun joinSupport(callBack: (JoinSupportResponseModel?, ErrorResponse?, Result) -> Unit) {
        // Needs a stored profile with a pkid. Without one nothing is emitted and the caller gets a
        // Failure with no error.
        val pkid = userModel?.pkid
        if (pkid == null) {
            handler.post { callBack(null, null, Failure) }
            return
        }
        // The server's ack is read as error in args[0] and response in args[1]; if both are
        // non-null, callBack runs twice, first with Failure and then with Success.
        SocketIO.emit(EVENT_JOIN_SUPPORT, pkid, object : Ack {
            override fun call(vararg args: Any?) {
                handler.post {
                    try {

                        for ((counter, item) in args.withIndex()) {
                            logD("joinSupport[$counter] : $item")
                        }

                        // An ack with a single argument makes args[1] throw; the catch swallows it
                        // after any Failure from args[0] has already been delivered.
                        args[0]?.let { callBack(null, Gson().fromJson(it.toString(), ErrorResponse::class.java), Failure) }
                        args[1]?.let {
                            callBack(
                                Gson().fromJson(
                                    it.toString(),
                                    JoinSupportResponseModel::class.java
                                ), null, Success
                            )
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // This runs on the socket thread right after posting, before the posted callback
                // has executed.
                SocketIO.off(EVENT_JOIN_SUPPORT)
            }
        })
    }

    fun joinChat(
        orderId: String?,
        userPkid: String?,
        callBack: (JoinChatModel?, ErrorResponse?, Result) -> Unit
    ) {

        // Missing ids are sent as the literal text "Null", not as JSON null.
        SocketIO.emit(
            EVENT_JOIN,
            orderId ?: "Null",
            userPkid ?: "Null",
            object : Ack {
                override fun call(vararg args: Any?) {

                    handler.post {
                        try {

                            for ((counter, item) in args.withIndex()) {
                                logD("joinChat[$counter] : $item")
                            }

                            // If args[0] parses as a Service whose status equals
                            // Constants.STATUS_ERROR, the posted block returns and the caller
                            // hears nothing at all. Any other non-null args[0] falls through to a
                            // Failure on the next line.
                            args[0]?.let { if (Gson().fromJson(it.toString(), Service::class.java)?.status == Constants.STATUS_ERROR) return@post }
                            args[0]?.let { callBack(null, Gson().fromJson(it.toString(), ErrorResponse::class.java), Failure) }
                            // args[2] is the conversation object whose _id becomes chatId, and
                            // args[1] must be the message array. If args[1] is null, the !! throws
                            // into the catch and no Success is sent. asReversed returns a reversed
                            // view, so [a, b, c] is delivered as [c, b, a].
                            args[2]?.let {
                                val chatId = getConversationId(it)
                                val messages = getMessageArray(args[1]!!).asReversed()
                                callBack(JoinChatModel(chatId, messages), null, Success)
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    SocketIO.off(EVENT_JOIN)
                }
            })
    }

    /**
     * Throws JSONException when the object has no _id; callers rely on their catch block to absorb
     * it.
     */
    private fun getConversationId(obj: Any): String = JSONObject(obj.toString()).getString(KEY_ID)

    private fun getMessageArray(obj: Any): MutableList<MessageModel> {
        // The TypeToken keeps the generic element type, so Gson builds MessageModel items instead
        // of generic maps.
        val listType = object : TypeToken<ArrayList<MessageModel>>() {}.type
        return Gson().fromJson(obj.toString(), listType)
    }

    fun sendMessageSupport(
        message: MessageModel,
        callBack: (MessageModel?, ErrorResponse?, Result) -> Unit
    ) {

        // The same off-then-emit pattern appears in sendMessageChat and loadMore; the reply itself
        // comes through the Ack passed to emit.
        SocketIO.off(EVENT_SEND_MESSAGE_SUPPORT)

        SocketIO.emit(
            EVENT_SEND_MESSAGE_SUPPORT,
            message.toJSONObject(),
            object : Ack {
                override fun call(vararg args: Any?) {

                    handler.post {
                        try {

                            for ((counter, item) in args.withIndex()) {
                                logD("sendMessageSupport[$counter] : $item")
                            }

                            args[0]?.let { callBack(null, Gson().fromJson(it.toString(), ErrorResponse::class.java), Failure) }
                            args[1]?.let {
                                callBack(
                                    Gson().fromJson(
                                        it.toString(),
                                        MessageModel::class.java
                                    ), null, Success
                                )
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    fun sendMessageChat(
        message: MessageModel,
        callBack: (MessageModel?, ErrorResponse?, Result) -> Unit
    ) {

        SocketIO.off(EVENT_SEND_MESSAGE)

        // The conversation id travels as a separate argument ahead of the message JSON, with
        // "NoConvId" sent when it is null.
        SocketIO.emit(
            EVENT_SEND_MESSAGE,
            message.conversationId ?: "NoConvId",
            message.toJSONObject(),
            object : Ack {
                override fun call(vararg args: Any?) {

                    handler.post {
                        try {

                            for ((counter, item) in args.withIndex()) {
                                logD("sendMessageChat[$counter] : $item")
                            }

                            args[0]?.let { callBack(null, Gson().fromJson(it.toString(), ErrorResponse::class.java), Failure) }
                            args[1]?.let {
                                callBack(
                                    Gson().fromJson(
                                        it.toString(),
                                        MessageModel::class.java
                                    ), null, Success
                                )
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    fun loadMore(
        loadMoreMessageModel: LoadMoreMessageModel,
        callBack: (LoadMoreMessageModel?, ErrorResponse?, Result) -> Unit
    ) {

        // The ack payload is parsed back into the same LoadMoreMessageModel type that was sent.
        SocketIO.off(EVENT_LOAD_MORE)

        SocketIO.emit(
            EVENT_LOAD_MORE,
            loadMoreMessageModel.toJSONObject(),
            object : Ack {
                override fun call(vararg args: Any?) {

                    handler.post {
                        try {

                            for ((counter, item) in args.withIndex()) {
                                logD("loadMore[$counter] : $item")
                            }

                            args[0]?.let { callBack(null, Gson().fromJson(it.toString(), ErrorResponse::class.java), Failure) }
                            args[1]?.let {
                                callBack(
                                    Gson().fromJson(
                                        it.toString(),
                                        LoadMoreMessageModel::class.java
                                    ), null, Success
                                )
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            })
    }

    /**
     * The listener is stored before the handler is registered, so an event that arrives in between
     * is already delivered to it.
     */
    fun listenMessageSupport(listener: MessageListener) {
        messageListener = listener
        SocketIO.off(EVENT_MESSAGE_SUPPORT)
        SocketIO.on(EVENT_MESSAGE_SUPPORT, object : Emitter.Listener {
            override fun call(vararg args: Any?) {

                handler.post {
                    try {

                        for ((counter, item) in args.withIndex()) {
                            logD("listenMessageSupport[$counter] : $item")
                        }

                        // A support event carries an optional error in args[0] and a message in
                        // args[1]; with only one argument, args[1] throws and the catch ends
                        // handling.
                        args[0]?.let {
                            messageListener?.onMessageReceived(null,
                                Gson().fromJson(it.toString(), ErrorResponse::class.java),
                                Failure
                            )
                        }

                        args[1]?.let {
                            messageListener?.onMessageReceived(
                                Gson().fromJson(
                                    it.toString(),
                                    MessageModel::class.java
                                ), null, Success
                            )
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    fun listenMessageChat(listener: MessageListener) {
        messageListener = listener
        SocketIO.off(EVENT_RECEIVE_MESSAGE)
        SocketIO.on(EVENT_RECEIVE_MESSAGE, object : Emitter.Listener {
            override fun call(vararg args: Any?) {

                handler.post {
                    try {

                        for ((counter, item) in args.withIndex()) {
                            logD("listenMessageChat[$counter] : $item")
                        }

                        // In chat events the message is args[0] and the server's ack function is
                        // args[1].
                        args[0]?.let {
                            messageListener?.onMessageReceived(
                                Gson().fromJson(
                                    it.toString(),
                                    MessageModel::class.java
                                ), null, Success
                            )
                        }

                        //acknowledge the received message to the server
                        val ack = args[1] as Ack
                        // The ack runs after the listener, so if the listener throws or args[1] is
                        // not an Ack, the server is never acknowledged.
                        ack.call()

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

            }
        })
    }

    /**
     * Fire-and-forget with no ack; a null id is sent as an empty string.
     */
    fun leaveChat(conversationId: String?) {
        SocketIO.emit(EVENT_LEAVE, conversationId ?: "")
    }

    fun leaveSupport(chatId: String?) {
        SocketIO.emit(EVENT_LEAVE_SUPPORT, chatId ?: "")
    }

    /**
     * Only the references are cleared. Registered socket handlers keep firing, and their posted
     * blocks find null listeners, so events are silently dropped until a listen method is called
     * again.
     */
    fun destroyListeners() {
        messageListener = null
        typingListener = null
    }

    fun listenTyping(listener: TypingListener) {

        typingListener = listener

        SocketIO.off(EVENT_START_TYPING, EVENT_STOP_TYPING)

        // Both handlers read typingListener when they run, so a later listenTyping or
        // destroyListeners changes who is notified without re-registering.
        SocketIO.on(EVENT_START_TYPING, object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                handler.post { typingListener?.onTypingStateChange(true) }
            }
        })

        SocketIO.on(EVENT_STOP_TYPING, object : Emitter.Listener {
            override fun call(vararg args: Any?) {
                handler.post { typingListener?.onTypingStateChange(false) }
            }
        })

    }

    /**
     * Called on the main thread with true for startTyping and false for stopTyping; event
     * arguments are ignored.
     */
    interface TypingListener {
        fun onTypingStateChange(typing: Boolean)
    }

    interface MessageListener {
        /**
         * Success comes with a non-null message and Failure with an error parsed from the server;
         * the other argument is null.
         */
        fun onMessageReceived(message: MessageModel?, error: ErrorResponse?, result: Result)
    }

}
