/*
 * Runs a live customer-support chat screen on top of a chatkit message list. onCreate attaches the
 * adapter, wires input, attachment, click and load-more listeners, then opens the socket and joins
 * support, which stores chatId and seeds messageList and the adapter. Images from the camera or
 * gallery and voice recordings go through a permission check, an AWS upload shown on
 * uiPbTransferProgress, and finally sendMessage with the uploaded URL. Incoming messages and
 * typing state arrive through the ChatManager listeners registered in onResume. onDestroy undoes
 * all of this: it restores support pop-ups, leaves the chat, drops the listeners and disconnects
 * the socket.
 */
package com.raldano.tmmmtmerchant.dialog

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.orhanobut.logger.Logger
import com.stfalcon.chatkit.commons.ImageLoader
import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.messages.MessageInput
import com.stfalcon.chatkit.messages.MessagesListAdapter
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.ImageViewerActivity
import com.raldano.tmmmtmerchant.db.getBackgroundStateFromDB
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.db.saveSupportBadgeToDB
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.holder.IncomingVoiceMessageViewHolder
import com.raldano.tmmmtmerchant.holder.OutcomingVoiceMessageViewHolder
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.manager.PictureManager
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.model.JoinSupportResponseModel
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
import java.io.File
import kotlinx.android.synthetic.main.activity_chat_support_dialog.*
import sa.raldano.pushservice.manager.SocketManager

class ChatSupportDialogActivity : AppCompatActivity(), ChatManager.MessageListener, ChatManager.TypingListener {


    /**
     * The same instance both starts a capture and parses its result in onActivityResult, so the
     * request it launches can be matched when the result comes back.
     */
    private val pictureManager: PictureManager by lazy {
        PictureManager(this)
    }

    /**
     * Stays null until joinSupport succeeds, so messages sent or history loaded before then carry
     * a null chatId.
     */
    internal var chatId: String? = null

    /**
     * Read once when the activity is constructed; if no profile is stored,
     * `userModel?.pkid.toString()` and `userModel?.name.toString()` become the text "null".
     */
    private val userModel = getUserProfileFromDB()

    internal val awsClient: AWSClient by lazy {
        AWSClient.with(this)
    }

    private val permissionManager: PermissionManager by lazy {
        PermissionManager(this)
    }

    /**
     * Holds only the history from joinSupport and loadMore, never sent or received live messages,
     * so `last()` stays the oldest loaded message, which onLoadMore uses as its paging cursor.
     */
    internal val messageList = arrayListOf<Message>()

    /**
     * The sender id passed here is what the adapter compares against each message's author to
     * choose the outgoing or incoming layout; the custom holders add the voice message type.
     */
    internal val messageListAdapter: MessagesListAdapter<Message> by lazy {
        MessagesListAdapter(userModel?.pkid.toString(), getVoiceMessageHolders(), imageLoader)
    }


    private val imageLoader by lazy {
        object : ImageLoader {
            override fun loadImage(view: ImageView?, url: String?) {
                // Every chat image is decoded at most 800x600 and center-cropped into the bubble.
                Glide.with(this@ChatSupportDialogActivity).load(url)
                        .apply(RequestOptions().override(800, 600).centerCrop()).into(view)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_support_dialog)

        // Attaches the adapter to the list view before any messages can arrive from the join
        // below.
        setupChat()

        setListeners()

        // Starts the network join last, so every listener is already in place when history or
        // errors come back.
        connectToSupport()

        /*RESET Unread count for support dialog*/
        saveSupportBadgeToDB(0)
    }


    override fun onResume() {
        super.onResume()

        /*Suppress support pop-ups while this screen is open*/
        PushMessageDispatcher.showSupportPopUp = false

        // Registered on each resume and released only in onDestroy through
        // ChatManager.destroyListeners.
        ChatManager.listenMessageSupport(this)

        ChatManager.listenTyping(this)

    }


    //region [setupChat]
    private fun setupChat() {

        uiMessageList.setAdapter(messageListAdapter)

        uiPbTransferProgress.gone()

    }
    //endregion


    //region [setListeners]
    private fun setListeners() {
        uiMessageInput.setInputListener(object : MessageInput.InputListener {
            override fun onSubmit(input: CharSequence): Boolean {
                // Returning sendMessage's result tells MessageInput whether to clear the field, so
                // blank input returns false and stays in the box.
                return sendMessage(input.toString(), Constants.MESSAGE_TYPE_TEXT)
            }
        })


        uiMessageInput.setAttachmentsListener(object : MessageInput.AttachmentsListener {
            override fun onAddAttachments() {
                showAttachmentsDialog()
            }
        })


        messageListAdapter.setOnMessageClickListener(object : MessagesListAdapter.OnMessageClickListener<Message> {
            override fun onMessageClick(message: Message) {
                // Only voice and image messages react to a click; any other type is ignored.
                this@ChatSupportDialogActivity.onMessageClick(message)
            }

        })


        messageListAdapter.setLoadMoreListener(object : MessagesListAdapter.OnLoadMoreListener {
            override fun onLoadMore(page: Int, totalItemsCount: Int) {
                // Page and item counts are ignored; paging relies only on the oldest loaded
                // message's timestamp.
                this@ChatSupportDialogActivity.onLoadMore(page, totalItemsCount)
            }
        })

    }
    //endregion


    //region [onMessageClick]
    private fun onMessageClick(message: Message) {
        when (message.messageType) {
            Constants.MESSAGE_TYPE_VOICE -> {
                // Requires a non-null voice URL; `!!` throws if the message has none.
                AudioPlayerDialogFragment.newInstance(message.voice?.url!!)
                        .show(fragmentManager, AudioPlayerDialogFragment.TAG)
            }

            Constants.MESSAGE_TYPE_IMAGE -> {
                // Likewise requires imageUrl to be non-null.
                startActivityWithAnimation(ImageViewerActivity.createIntent(this, message.imageUrl!!))
            }
        }
    }
    //endregion


    //region [connectToSupport]
    private fun connectToSupport() {
        /*SHOW progress for up to 8 seconds*/
        showProgressDialog()

        // Caps the spinner at 8000 ms even if the join never answers; whichever finishes first,
        // the timer or the join callback, dismisses it.
        delayAction(8000) {
            /*Dismiss the progress dialog*/
            this.dismissProgress()
        }

        SocketManager.connect(javaClass.simpleName) {

            // Runs only once the socket connect callback fires, since joining needs an open
            // connection.
            ChatManager.joinSupport { model: JoinSupportResponseModel?, error: ErrorResponse?, result: Result ->
                /*Dismiss the progress dialog*/
                this.dismissProgress()

                when (result) {
                    Result.Success -> {
                        model?.apply {
                            // Saves the chat id before anything else, because sendMessage,
                            // onLoadMore and onDestroy all read it.
                            this@ChatSupportDialogActivity.chatId = model.chatId

                            messageList.addAll(parseMessages(model.messages))

                            // Passing reverse=false keeps the server's order as given, matching
                            // messageList, whose last item is then treated as the oldest.
                            messageListAdapter.addToEnd(messageList, false)
                        }
                    }

                    Result.Failure -> {
                        // A null error is passed on as-is to the handle extension.
                        error.handle(this)
                    }
                }
            }
        }

    }
    //endregion


    //region [showAttachmentsDialog]
    private fun showAttachmentsDialog() {

        // actionAddAttachment supplies the callback that the fragment invokes with the chosen
        // type.
        ChatAttachmentTypeDialogFragment.newInstance(true, actionAddAttachment())
                .show(fragmentManager, ChatAttachmentTypeDialogFragment.TAG)

    }
    //endregion


    //region [actionAddAttachment]
    private fun actionAddAttachment() = { type: ChatAttachmentTypeDialogFragment.AttachmentType ->
        when (type) {
            // Each choice goes through its own permission check first; a denied check detours
            // through the request dialog and onRequestPermissionsResult before it can run.
            ChatAttachmentTypeDialogFragment.AttachmentType.CAMERA -> {
                actionOpenCamera()
            }

            ChatAttachmentTypeDialogFragment.AttachmentType.VOICE -> {
                actionRecordAudio()
            }

            ChatAttachmentTypeDialogFragment.AttachmentType.FILE -> {
                actionOpenGallery()
            }

            else -> {
            }
        }
    }
    //endregion


    //region [actionOpenGallery]
    private fun actionOpenGallery() {
        // The gallery needs only storage; camera needs camera plus storage, voice needs storage
        // plus record-audio.
        if (permissionManager.hasPermissions(Permission.STORAGE)) {
            pictureManager.captureImage(PictureManager.CaptureType.GALLERY)
        } else {
            showRequestPermissionDialog(R.string.msg_permission_request_for_gallery) {
                // The request code routes the answer back to processGalleryPermissionResult, which
                // reopens the gallery on success.
                permissionManager.requestPermission(REQ_PERMISSION_EXTERNAL_STORAGE, Permission.STORAGE)
            }
        }
    }
    //endregion


    //region [actionOpenCamera]
    private fun actionOpenCamera() {
        if (permissionManager.hasPermissions(Permission.CAMERA, Permission.STORAGE)) {
            pictureManager.captureImage(PictureManager.CaptureType.CAMERA)
        } else {
            showRequestPermissionDialog(R.string.msg_permission_request_for_camera) {
                permissionManager.requestPermission(REQ_PERMISSION_CAMERA, Permission.CAMERA, Permission.STORAGE)
            }
        }
    }
    //endregion


    //region [actionRecordAudio]
    private fun actionRecordAudio() {

        if (permissionManager.hasPermissions(Permission.STORAGE, Permission.RECORD_AUDIO)) {

            recordAudio()

        } else {

            showRequestPermissionDialog(R.string.msg_permission_request_for_voice) {

                permissionManager.requestPermission(REQ_PERMISSION_AUDIO, Permission.STORAGE, Permission.RECORD_AUDIO)
            }
        }
    }
    //endregion


    //region [showRequestPermissionDialog]
    private fun showRequestPermissionDialog(@StringRes message: Int, block: () -> Unit) {
        // Explains the need before the system prompt; the request in block runs only if the user
        // taps allow, and decline just closes the dialog.
        AlertDialog.Builder(this)
                .setMessage(getString(message))
                .setPositiveButton(R.string.str_allow) { _, _ ->
                    block()
                }
                .setNegativeButton(R.string.str_decline, null)
                .show()
    }

    //endregion


    //region [recordAudio]
    private fun recordAudio() {
        // The recorded duration is ignored and a null file means nothing is uploaded.
        AudioRecordingDialogFragment.newInstance { file: File?, duration: Long ->
            file?.apply {
                awsClient.uploadAudio(file) { state: AWSClient.AwsTransferState, uploaded: Long, total: Long, url: String ->
                    when (state) {
                        AWSClient.AwsTransferState.STARTED -> {

                            uiPbTransferProgress.animateViewFromBottom()
                        }

                        AWSClient.AwsTransferState.IN_PROGRESS -> {

                            displayProgress(uploaded, total)
                        }

                        AWSClient.AwsTransferState.COMPLETED -> {

                            // Resets the bar to 0 before hiding it, so the next upload starts from
                            // an empty bar.
                            uiPbTransferProgress.progress = 0
                            uiPbTransferProgress.hideFromTop()
                            // The uploaded file's URL, not the file, is what is sent as the voice
                            // message.
                            sendMessage(url, Constants.MESSAGE_TYPE_VOICE)
                        }

                        AWSClient.AwsTransferState.ERROR -> {

                            this@ChatSupportDialogActivity.showSomethingWrong()
                        }
                    }
                }
            }
        }.show(fragmentManager, AudioRecordingDialogFragment.TAG)
    }
    //endregion


    //region [onActivityResult]
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        super.onActivityResult(requestCode, resultCode, data)

        // PictureManager ignores request codes it did not start; for its own results it hands back
        // the picked file's path, which is then uploaded.
        pictureManager.onResult(requestCode, resultCode, data) { path: String?, _: Int ->

            awsClient.uploadMultiplePicture(File(path), onUploadPicture())
        }

    }
    //endregion


    //region [onRequestPermissionsResult]
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The lambda's requestCode shadows the method parameter; each code maps to the action that
        // first asked for the permission, so a grant resumes it.
        permissionManager.onPermissionResult(requestCode, grantResults) { requestCode: Int, result: Result ->
            when (requestCode) {

                REQ_PERMISSION_CAMERA -> {
                    processCameraPermissionResult(result)
                }

                REQ_PERMISSION_EXTERNAL_STORAGE -> {
                    processGalleryPermissionResult(result)
                }

                REQ_PERMISSION_AUDIO -> {
                    processAudioPermissionResult(result)
                }
            }
        }
    }
    //endregion


    //region [processGalleryPermissionResult]
    private fun processGalleryPermissionResult(result: Result) {
        when (result) {
            Result.Success -> {

                // Permission was just granted, so the gallery opens without checking again.
                pictureManager.captureImage(PictureManager.CaptureType.GALLERY)
            }

            Result.Failure -> {

                showNegativeSnackBar(R.string.msg_permission_denied_for_gallery)
            }
        }
    }
    //endregion


    //region [processCameraPermissionResult]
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
    //endregion


    //region [processAudioPermissionResult]
    private fun processAudioPermissionResult(result: Result) {
        when (result) {
            Result.Success -> {
                // Same as the camera and gallery paths, the grant goes straight into recording.
                recordAudio()
            }
            Result.Failure -> {

                showNegativeSnackBar(R.string.msg_permission_denied_for_audio_recording)
            }
        }
    }
    //endregion


    //region [onUploadPicture]
    private fun onUploadPicture(): (AWSClient.AwsTransferState, Long, Long, String) -> Unit = { state: AWSClient.AwsTransferState, uploaded: Long, total: Long, url: String ->

        /*AWS callback*/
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

                sendMessage(url, Constants.MESSAGE_TYPE_IMAGE)
            }

            AWSClient.AwsTransferState.ERROR -> {

                this.showSomethingWrong()
            }
        }
    }
    //endregion


    //region [displayProgress]
    internal fun displayProgress(uploaded: Long, total: Long) {

        // A zero byte count is skipped, leaving the bar where it is when a transfer has not yet
        // reported data.
        if (uploaded != 0L) {

            // Example: 300 of 1200 bytes gives 0.25 × 100 = 25; dividing by a Double avoids
            // integer division, which would yield 0 until the end.
            val percentage = ((uploaded / total.toDouble()) * 100).toInt()

            Logger.i("uploaded: $uploaded, total: $total, percentage: $percentage, $percentage")

            // The animated setProgress(int, boolean) overload exists only from API 24, so older
            // devices set progress directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                uiPbTransferProgress.setProgress(percentage, true)
            } else {

                uiPbTransferProgress.progress = percentage
            }
        }
    }
    //endregion


    //region [sendMessage]
    internal fun sendMessage(input: String, type: String): Boolean {

        // Whitespace-only input is rejected here, so nothing is sent to the server.
        if (input.trim().length == 0) {
            return false
        }


        // Author id and name come from the stored profile and chatId ties the message to the
        // joined support chat.
        val messageModel = MessageModel(input, type,
                userModel?.pkid.toString(), userModel?.name.toString(),
                chatId)


        // The lambda parameter shadows the outer messageModel; the message is shown only after the
        // server confirms it, using the model it returns.
        ChatManager.sendMessageSupport(messageModel) { messageModel: MessageModel?, error: ErrorResponse?, result: Result ->

            when (result) {
                Result.Success -> {
                    messageModel?.apply {
                        // addToStart puts it at the newest end and scrolls to it; it is not added
                        // to messageList, so paging is unaffected.
                        messageListAdapter.addToStart(Message(messageModel), true)
                    }

                }
                Result.Failure -> {
                    error.handle(this)
                }
            }
        }


        // Returns true as soon as the request is issued, before the server answers, so the input
        // clears even if sending later fails.
        return true
    }
    //endregion


    override fun onMessageReceived(message: MessageModel?, error: ErrorResponse?, result: Result) {
        // Incoming support messages are always added to the list; a notification is added only
        // when the stored background flag is set, and CLEAR_TOP reopens this activity rather than
        // stacking a new one.
        when (result) {
            Result.Success -> {

                message?.apply {
                    /*Notify when the app is in the background*/
                    if (getBackgroundStateFromDB()) {

                        PushNotificationManager.showNotification(this@ChatSupportDialogActivity,
                                getString(R.string.msg_new_customer_support_message), ChatSupportDialogActivity::class.java,
                                PushNotificationManager.IntentFlag.CLEAR_TOP)
                    }


                    messageListAdapter.addToStart(Message(message), true)
                }
            }

            Result.Failure -> {

                error.handle(this)
            }
        }
    }


    //region [onLoadMore]
    private fun onLoadMore(page: Int, total: Int) {

        // With no history loaded there is no cursor, so nothing is requested.
        if (messageList.isNotEmpty()) {

            // The oldest loaded message's createdAt is the cursor, so the server returns messages
            // older than it.
            LoadMoreMessageModel(chatId, messageList.last().messageModel?.createdAt).let { model ->

                ChatManager.loadMore(model) { model: LoadMoreMessageModel?, error: ErrorResponse?, result: Result ->
                    when (result) {
                        Result.Success -> {
                            model?.apply {
                                val listMoreMessages = parseMessages(model.data)

                                // An empty page adds nothing, so repeated scrolls past the oldest
                                // message change no state.
                                if (listMoreMessages.isNotEmpty()) {
                                    messageList.addAll(listMoreMessages)
                                    messageListAdapter.addToEnd(listMoreMessages, false)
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
    }
    //endregion


    override fun onTypingStateChange(inTyping: Boolean) {

        // The subtitle is shown while the other side types and hidden otherwise.
        if (inTyping) {

            uiTvSubtitle.visible()
        } else {

            uiTvSubtitle.gone()
        }
    }


    //region [parseMessages]
    internal fun parseMessages(messages: List<MessageModel?>?) = arrayListOf<Message>().apply {
        // A null list gives an empty result; each item, even null, is wrapped in a Message.
        messages?.forEach {
            add(Message(it))
        }
    }
    //endregion


    //region [getVoiceMessageHolders]
    private fun getVoiceMessageHolders(): MessageHolders {

        // The voice type string is parsed into the byte id chatkit uses for custom content; only
        // messages with a non-empty voice URL use the voice holders, others fall back to the
        // default layouts.
        return MessageHolders().registerContentType(Constants.MESSAGE_TYPE_VOICE.toByte(),
                IncomingVoiceMessageViewHolder::class.java, R.layout.model_chat_incoming_voice_message,
                OutcomingVoiceMessageViewHolder::class.java, R.layout.model_chat_outcoming_voice_message,
                MessageHolders.ContentChecker<Message> { message, type ->
                    type == Constants.MESSAGE_TYPE_VOICE.toByte() && message.voice?.url.isNullOrEmpty().not()
                })
    }
    //endregion


    //region [onDestroy]
    override fun onDestroy() {

        // Reverses the suppression set in onResume so support pop-ups show again once this screen
        // is gone.
        PushMessageDispatcher.showSupportPopUp = true

        // Called with whatever chatId holds, which is null if the join never succeeded.
        ChatManager.leaveSupport(chatId)

        ChatManager.destroyListeners()

        // Closes the socket opened in connectToSupport.
        SocketManager.disconnect()

        super.onDestroy()
    }
    //endregion


    companion object {

        /**
         * The three codes must differ, since onRequestPermissionsResult tells the pending actions
         * apart only by them.
         */
        private const val REQ_PERMISSION_CAMERA: Int = 3300
        private const val REQ_PERMISSION_AUDIO: Int = 3344
        private const val REQ_PERMISSION_EXTERNAL_STORAGE: Int = 3355
    }
}
