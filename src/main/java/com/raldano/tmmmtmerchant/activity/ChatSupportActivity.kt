/*
 * Runs a customer-support chat screen. On creation it connects a socket, joins the support chat
 * and loads its history into a ChatKit adapter; while open it sends text, image and voice messages
 * and receives incoming messages and typing state through ChatManager callbacks. Attachments pass
 * a permission check, then PictureManager or a recording dialog, then an AWSClient upload whose
 * progress drives a bar; the finished upload URL is sent as a message of the matching type.
 * messageList keeps loaded history and supplies the paging cursor, and onDestroy undoes the
 * joining and listening done in onCreate and onResume.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.orhanobut.logger.Logger
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.UserDbModel
import com.raldano.tmmmtmerchant.db.getBackgroundStateFromDB
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.db.saveSupportBadgeToDB
import com.raldano.tmmmtmerchant.dialog.AudioPlayerDialogFragment
import com.raldano.tmmmtmerchant.dialog.AudioRecordingDialogFragment
import com.raldano.tmmmtmerchant.dialog.ChatAttachmentTypeDialogFragment
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.holder.IncomingVoiceMessageViewHolder
import com.raldano.tmmmtmerchant.holder.OutcomingVoiceMessageViewHolder
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.manager.PictureManager
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.model.LoadMoreMessageModel
import com.raldano.tmmmtmerchant.model.Message
import com.raldano.tmmmtmerchant.model.MessageModel
import com.raldano.tmmmtmerchant.pushhandler.PushMessageDispatcher
import com.raldano.tmmmtmerchant.pushhandler.PushNotificationManager
import com.raldano.tmmmtmerchant.service.AWSClient
import com.raldano.tmmmtmerchant.service.ChatManager
import com.raldano.tmmmtmerchant.util.TAG
import com.raldano.tmmmtmerchant.util.animateViewFromBottom
import com.raldano.tmmmtmerchant.util.delayAction
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.hideFromTop
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_chat_support.*
import java.io.File
import sa.raldano.pushservice.manager.SocketManager

/**
 * Implements both ChatManager listener interfaces so that onResume can register this activity for
 * incoming support messages and typing events.
 */
class ChatSupportActivity : BaseActivity(), ChatManager.MessageListener, ChatManager.TypingListener {
    private val pictureManager: PictureManager by lazy { PictureManager(this) }
    internal val awsClient: AWSClient by lazy { AWSClient.with(this) }
    private val permissionManager: PermissionManager by lazy { PermissionManager(this) }
    /**
     * The current user's pkid, as a string, is the adapter's sender id, which ChatKit compares
     * with each message's author to lay it out as outgoing or incoming. If userModel is null,
     * Kotlin turns the id into the text "null". Built lazily on first use in setupChat.
     */
    internal val messageListAdapter: MessagesListAdapter<Message> by lazy {
        MessagesListAdapter(userModel?.pkid.toString(), voiceMessageHolders, imageLoader)
    }
    private val imageLoader: ImageLoader by lazy {
        // Every image in the list is loaded with Glide, resized to 800 by 600 and center-cropped,
        // whatever its source size.
        ImageLoader { imageView, url ->
            Glide.with(this@ChatSupportActivity).load(url).apply(RequestOptions().override(800, 600).centerCrop()).into(imageView)
        }
    }

    /**
     * Set only when joinSupport succeeds with a non-null chat. Until then, sent messages,
     * load-more requests and leaveSupport all carry a null conversation id.
     */
    internal var chatId: String? = null
    /**
     * Read from the database once, when the activity object is built, and never refreshed.
     */
    private val userModel: UserDbModel? = getUserProfileFromDB()
    /**
     * Holds the initial history plus every page fetched by onLoadMore, always appended at the end.
     * Live sent or received messages go only to the adapter, so the last element stays the last
     * message of the latest loaded page, whose createdAt is the paging cursor.
     */
    internal val messageList = arrayListOf<Message>()
    private val pictureBucket = "https://storage.example/images/"

    /**
     * The adapter and listeners are set up before connectToSupport, so history that arrives has
     * somewhere to go. The support badge is reset to zero because the user is now looking at the
     * chat.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_support)
        setupActionBar(uiChatToolbar)
        setupChat()
        setListeners()
        connectToSupport()
        saveSupportBadgeToDB(count = 0)
    }

    override fun onResume() {
        super.onResume()
        // Support pop-ups from the push dispatcher are suppressed while this screen is open, and
        // onDestroy turns them back on. Listeners are registered again on every resume.
        PushMessageDispatcher.showSupportPopUp = false
        ChatManager.listenMessageSupport(listener = this)
        ChatManager.listenTyping(listener = this)
    }

    private fun setupChat() {
        uiMessageList.setAdapter(messageListAdapter)
        uiPbTransferProgress.gone()
    }

    private fun setListeners() {
        // The lambda returns sendMessage's result, which is false for blank text.
        uiMessageInput.setInputListener { sendMessage(it.toString(), Constants.MESSAGE_TYPE_TEXT) }
        uiMessageInput.setAttachmentsListener { showAttachmentsDialog() }
        messageListAdapter.setOnMessageClickListener { onMessageClick(it) }
        // onLoadMore ignores page and totalItemsCount and pages by the last message in messageList
        // instead.
        messageListAdapter.setLoadMoreListener { page, totalItemsCount -> onLoadMore(page, totalItemsCount) }
    }

    private fun onMessageClick(message: Message) {
        // Only voice and image messages react to a click; text and any other type do nothing.
        when (message.messageType) {
            Constants.MESSAGE_TYPE_VOICE -> {
                val voiceUrl = message.voice?.url
                AudioPlayerDialogFragment.newInstance(voiceUrl!!).show(fragmentManager, AudioPlayerDialogFragment.TAG)
            }
            Constants.MESSAGE_TYPE_IMAGE -> {
                val pictureUrl = message.imageUrl
                startActivityWithAnimation(ImageViewerActivity.createIntent(this, pictureUrl!!))
            }
        }
    }

    /**
     * Shows a progress dialog, connects the socket and, once connected, joins the support chat. On
     * success the history is parsed, stored in messageList and appended to the adapter without
     * scrolling. On failure the error response is handled by the shared handler.
     */
    private fun connectToSupport() {
        showProgressDialog()
        // Hide the progress dialog even if joining the support chat never answers
        delayAction(delay = 8000) {
            dismissProgress()
        }
        // The connection is registered under this class's simple name.
        SocketManager.connect(this.javaClass.simpleName) {
            ChatManager.joinSupport { chat, response, result ->
                dismissProgress()
                when (result) {
                    Result.Success -> {
                        if (chat != null) {
                            chatId = chat.chatId
                            messageList.addAll(parseMessages(chat.messages))
                            messageListAdapter.addToEnd(messageList, false)
                        }
                    }
                    Result.Failure -> response.handle(this@ChatSupportActivity)
                }
            }
        }
    }

    /**
     * Opens the attachment type picker in customer-support mode; the chosen type is routed by
     * actionAddAttachment.
     */
    private fun showAttachmentsDialog() {
        ChatAttachmentTypeDialogFragment.newInstance(isCustomerSupport = true, listener = actionAddAttachment())
                .show(fragmentManager, ChatAttachmentTypeDialogFragment.TAG)
    }

    /**
     * Maps the picked type to an action: CAMERA takes a photo, FILE opens the gallery and VOICE
     * starts recording.
     */
    private fun actionAddAttachment(): ((ChatAttachmentTypeDialogFragment.AttachmentType) -> Unit) {
        return { type ->
            when (type) {
                ChatAttachmentTypeDialogFragment.AttachmentType.CAMERA -> actionOpenCamera()
                ChatAttachmentTypeDialogFragment.AttachmentType.FILE -> actionOpenGallery()
                ChatAttachmentTypeDialogFragment.AttachmentType.VOICE -> actionRecordAudio()
            }
        }
    }

    /**
     * Each of the three attachment actions works the same way: with permissions granted it
     * proceeds at once; otherwise an explanation dialog asks first, and only Allow sends the
     * system request with its own request code. onRequestPermissionsResult then reruns the same
     * action on success.
     */
    private fun actionOpenGallery() {
        if (permissionManager.hasPermissions(Permission.STORAGE)) {
            pictureManager.captureImage(PictureManager.CaptureType.GALLERY)
        } else {
            showRequestPermissionDialog(msgRes = R.string.msg_permission_request_for_gallery) {
                permissionManager.requestPermission(REQ_PERMISSION_EXTERNAL_STORAGE, Permission.STORAGE)
            }
        }
    }

    private fun actionOpenCamera() {
        // The camera path needs both camera and storage permission, and asks for both together.
        if (permissionManager.hasPermissions(Permission.CAMERA, Permission.STORAGE)) {
            pictureManager.captureImage(PictureManager.CaptureType.CAMERA)
        } else {
            showRequestPermissionDialog(msgRes = R.string.msg_permission_request_for_camera) {
                permissionManager.requestPermission(REQ_PERMISSION_CAMERA, Permission.CAMERA, Permission.STORAGE)
            }
        }
    }

    private fun actionRecordAudio() {
        if (permissionManager.hasPermissions(Permission.STORAGE, Permission.RECORD_AUDIO)) {
            recordAudio()
        } else {
            showRequestPermissionDialog(msgRes = R.string.msg_permission_request_for_voice) {
                permissionManager.requestPermission(REQ_PERMISSION_AUDIO, Permission.STORAGE, Permission.RECORD_AUDIO)
            }
        }
    }

    /**
     * Decline has no listener, so it closes the dialog without asking the system and without any
     * snackbar.
     */
    private fun showRequestPermissionDialog(@StringRes msgRes: Int, block: () -> Unit) {
        AlertDialog.Builder(this)
                .setMessage(getString(msgRes))
                .setPositiveButton(R.string.str_allow) { _, _ ->
                    block()
                }
                .setNegativeButton(R.string.str_decline, null)
                .show()
    }

    /**
     * Shows the recording dialog; when it returns a file, the file is uploaded and the upload
     * states drive the progress bar. The duration is not used, and a null file uploads nothing.
     */
    private fun recordAudio() {
        AudioRecordingDialogFragment.newInstance { audioFile, duration ->
            if (audioFile != null) {
                awsClient.uploadAudio(audioFile) { state, uploaded, total, audioUrl ->
                    when (state) {
                        AWSClient.AwsTransferState.STARTED -> {
                            uiPbTransferProgress.animateViewFromBottom()
                        }
                        AWSClient.AwsTransferState.IN_PROGRESS -> {
                            displayProgress(uploaded, total)
                        }
                        AWSClient.AwsTransferState.COMPLETED -> {
                            // The bar is reset to 0 before it hides, so the next upload starts
                            // from an empty bar.
                            uiPbTransferProgress.progress = 0
                            uiPbTransferProgress.hideFromTop()
                            sendMessage(audioUrl, Constants.MESSAGE_TYPE_VOICE)
                        }
                        AWSClient.AwsTransferState.ERROR -> showSomethingWrong()
                        else -> {
                        }
                    }
                }
            }
        }.show(fragmentManager, AudioRecordingDialogFragment.TAG)
    }

    /**
     * PictureManager checks whether the result belongs to its camera or gallery request and hands
     * back the image path, which is uploaded with the same progress handling used for voice.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        pictureManager.onResult(requestCode, resultCode, data) { path, _ ->
            awsClient.uploadMultiplePicture(File(path), onUploadPicture())
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionManager turns the grant results into a Result and passes back the request
        // code, which selects the action to resume.
        permissionManager.onPermissionResult(requestCode, grantResults) { reqCode, result ->
            when (reqCode) {
                REQ_PERMISSION_CAMERA -> {
                    processCameraPermissionResult(result)
                }
                REQ_PERMISSION_AUDIO -> {
                    processAudioPermissionResult(result)
                }
                REQ_PERMISSION_EXTERNAL_STORAGE -> {
                    processGalleryPermissionResult(result)
                }
            }
        }
    }

    /**
     * Each process method resumes its action on Success and shows a denial snackbar on Failure.
     */
    private fun processGalleryPermissionResult(result: Result) {
        when (result) {
            Result.Success -> {
                pictureManager.captureImage(PictureManager.CaptureType.GALLERY)
            }
            Result.Failure -> {
                showNegativeSnackBar(R.string.msg_permission_denied_for_gallery)
            }
        }
    }

    private fun processCameraPermissionResult(result: Result) {
        when (result) {
            Result.Success -> {
                pictureManager.captureImage(PictureManager.CaptureType.CAMERA)
            }
            Result.Failure -> {
                showNegativeSnackBar(R.string.msg_permission_denied_for_camera)
            }
        }
    }

    private fun processAudioPermissionResult(result: Result) {
        when (result) {
            Result.Success -> {
                recordAudio()
            }
            Result.Failure -> {
                showNegativeSnackBar(R.string.msg_permission_denied_for_audio_recording)
            }
        }
    }

    /**
     * Same state handling as the voice upload in recordAudio, except the finished URL is sent as
     * an image message.
     */
    private fun onUploadPicture(): (state: AWSClient.AwsTransferState, uploaded: Long, total: Long, pictureUrl: String) -> Unit {
        return { state, uploaded, total, pictureUrl ->
            when (state) {
                AWSClient.AwsTransferState.STARTED -> {
                    uiPbTransferProgress.animateViewFromBottom()
                }
                AWSClient.AwsTransferState.IN_PROGRESS -> {
                    displayProgress(uploaded, total)
                }
                AWSClient.AwsTransferState.COMPLETED -> {
                    uiPbTransferProgress.progress = 0
                    uiPbTransferProgress.hideFromTop()
                    sendMessage(pictureUrl, Constants.MESSAGE_TYPE_IMAGE)
                }
                AWSClient.AwsTransferState.ERROR -> showSomethingWrong()
                else -> {
                }
            }
        }
    }

    /**
     * Turns bytes into a whole percentage, e.g. 512 of 2048 gives 0.25 * 100 = 25. A zero uploaded
     * count is skipped, so the bar never moves back to 0 here. From Android N, setProgress can
     * animate the change.
     */
    internal fun displayProgress(uploaded: Long, total: Long) {
        if (uploaded != 0L) {
            val percentage = ((uploaded.toDouble() / total) * 100).toInt()
            Logger.i("uploaded: $uploaded, total: $total, percentage: $percentage, ${percentage}")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uiPbTransferProgress.setProgress(percentage, true)
            } else {
                uiPbTransferProgress.progress = percentage
            }
        }
    }

    /**
     * Blank or whitespace-only input is rejected; otherwise the untrimmed text or URL is sent with
     * the user's pkid and name. The message appears in the list only after the server confirms, at
     * the start of the list with a scroll. Returns true as soon as the request is issued, whatever
     * its outcome.
     */
    internal fun sendMessage(input: String, messageType: String): Boolean {
        if (input.trim().isEmpty()) return false
        val messageModel = MessageModel(body = input, media = messageType, from = "${userModel?.pkid}", fromName = userModel?.username, conversationId = chatId)
        ChatManager.sendMessageSupport(messageModel) { sentMessageModel, error, result ->
            when (result) {
                Result.Success -> {
                    if (sentMessageModel != null) messageListAdapter.addToStart(Message(sentMessageModel), true)
                }
                Result.Failure -> error.handle(this)
            }
        }
        return true
    }

    /**
     * Called for each incoming support message. If the database marks the app as in the
     * background, a notification is also shown that reopens this activity with clear-top. The
     * message is added to the start of the list either way.
     */
    override fun onMessageReceived(message: MessageModel?, error: ErrorResponse?, result: Result) {
        when (result) {
            Result.Success -> {
                if (message != null) {
                    if (getBackgroundStateFromDB()) {
                        PushNotificationManager.showNotification(context = this,
                                message = getString(R.string.msg_new_customer_support_message),
                                clazz = ChatSupportActivity::class.java,
                                flags = PushNotificationManager.IntentFlag.CLEAR_TOP)
                    }
                    messageListAdapter.addToStart(Message(message), true)
                }
            }
            Result.Failure -> {
                error.handle(this)
            }
        }
    }

    /**
     * The getter builds new holders on each access; the lazy adapter reads it once. The voice
     * content type is the voice type constant parsed to a byte. A voice message uses the voice
     * holders only if it has a non-empty voice URL, and falls back to the default holders
     * otherwise.
     */
    private val voiceMessageHolders: MessageHolders
        get() {
            return MessageHolders()
                    .registerContentType(
                            Constants.MESSAGE_TYPE_VOICE.toByte(),
                            IncomingVoiceMessageViewHolder::class.java,
                            R.layout.model_chat_incoming_voice_message,
                            OutcomingVoiceMessageViewHolder::class.java,
                            R.layout.model_chat_outcoming_voice_message,
                            MessageHolders.ContentChecker<Message> { message, type ->
                                type == Constants.MESSAGE_TYPE_VOICE.toByte() && message.voice?.url?.isNotEmpty() == true
                            }
                    )
        }

    /**
     * Does nothing until some history has loaded, because the cursor comes from messageList. Older
     * messages are requested before the last loaded message's createdAt. An empty page changes
     * nothing, so the next scroll asks again with the same cursor.
     */
    private fun onLoadMore(page: Int, totalItemsCount: Int) {
        if (messageList.isNotEmpty()) {
            val lastCreatedAt = messageList.last().messageModel?.createdAt
            val loadMoreMessageModel = LoadMoreMessageModel(convId = chatId, before = lastCreatedAt)
            ChatManager.loadMore(loadMoreMessageModel) { messages, error, result ->
                when (result) {
                    Result.Success -> {
                        if (messages != null) {
                            val more = parseMessages(messages.data)
                            if (more.isNotEmpty()) {
                                messageList.addAll(more)
                                messageListAdapter.addToEnd(more, false)
                            }
                        }
                    }
                    Result.Failure -> {
                        error.handle(this)
                    }
                }
            }
        }
    }

    /**
     * The subtitle view shows while the other side is typing and is removed from the layout when
     * they stop.
     */
    override fun onTypingStateChange(typing: Boolean) {
        if (typing) {
            uiTvSubtitle.visible()
        } else {
            uiTvSubtitle.gone()
        }
    }

    /**
     * Re-enables support pop-ups, leaves the chat, drops the ChatManager listeners and disconnects
     * the socket, all before the base class is destroyed.
     */
    override fun onDestroy() {
        PushMessageDispatcher.showSupportPopUp = true
        ChatManager.leaveSupport(chatId = chatId)
        ChatManager.destroyListeners()
        SocketManager.disconnect()
        super.onDestroy()
    }

    /**
     * Wraps each model in a Message and returns a new list, which is empty for null input. The
     * local list shadows the messageList field; the callers decide whether to store the result.
     */
    internal fun parseMessages(messages: List<MessageModel>?): List<Message> {
        val messageList = arrayListOf<Message>()
        if (messages != null) {
            for (model in messages) {
                messageList.add(Message(model))
            }
        }
        return messageList
    }

    /**
     * Distinct request codes let onRequestPermissionsResult tell which attachment action to
     * resume.
     */
    companion object {
        private const val REQ_PERMISSION_AUDIO = 3344
        private const val REQ_PERMISSION_CAMERA = 3300
        private const val REQ_PERMISSION_EXTERNAL_STORAGE = 3355
    }
}
