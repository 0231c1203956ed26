/*
 * Runs the chat screen for one order. On create it connects the socket, joins the conversation for
 * the order and the counterpart pkid, and fills a ChatKit list adapter with the returned history.
 * Sent and received messages go to the start of the list, and older pages go to the end.
 * Attachments pass permission checks first; pictures and audio then upload through AWSClient,
 * whose state callbacks drive the progress bar and, on completion, send the uploaded URL as a
 * message. ChatManager listeners are registered in onResume and torn down together with the socket
 * in onDestroy, and chatId stays null until joinChat succeeds.
 */
package com.raldano.tmmmtmerchant.activity

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.widget.ImageView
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
import com.raldano.tmmmtmerchant.db.saveOrderBadgeToDB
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
import com.raldano.tmmmtmerchant.model.PlaceModel
import com.raldano.tmmmtmerchant.pushhandler.PushNotificationManager
import com.raldano.tmmmtmerchant.service.AWSClient
import com.raldano.tmmmtmerchant.service.AWSClient.AwsTransferState
import com.raldano.tmmmtmerchant.service.ChatManager
import com.raldano.tmmmtmerchant.util.animateViewFromBottom
import com.raldano.tmmmtmerchant.util.delayAction
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.TAG
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.hideFromTop
import com.raldano.tmmmtmerchant.util.openGoogleMap
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivity
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.warehouse.Constants
import java.io.File
import kotlinx.android.synthetic.main.activity_chat_support.*
import sa.raldano.pushservice.manager.SocketManager

/**
 * ChatManager calls onMessageReceived and onTypingStateChange on this activity once it is
 * registered as the listener in onResume.
 */
class ChatActivity
  : BaseActivity(), ChatManager.MessageListener, ChatManager.TypingListener {

  companion object {
    const val KEY_ORDER_ID = "key.order.id"
    const val KEY_USER_OR_CAPTAIN_PKID = "key.pkid"
    const val KEY_USER="key.user"

    /**
     * These request codes route permission results in onRequestPermissionsResult and the picked
     * place in onActivityResult, so each must stay distinct from the others and from the codes
     * PictureManager uses.
     */
    private const val REQ_PERMISSION_CAMERA = 3300
    private const val REQ_PERMISSION_AUDIO = 3344
    private const val REQ_PERMISSION_EXTERNAL_STORAGE = 3355
    private const val REQ_CODE_LOCATION = 3366
  }

  private val pictureManager : PictureManager by lazy { PictureManager(this) }
  // Set from conversationId when joinChat succeeds; sendMessage, onLoadMore and onDestroy all read
  // it, so anything they do before the join completes carries null.
  var chatId : String? = null
  val orderId : String? by lazy {
    intent.getStringExtra(ChatActivity.KEY_ORDER_ID)
  }
  val userOrCaptainPkid: String? by lazy {
    intent.getStringExtra(ChatActivity.KEY_USER_OR_CAPTAIN_PKID)

  }

  private val  titleUserOrCaptain: String ? by lazy {
    intent.getStringExtra(ChatActivity.KEY_USER)
  }


  private val navigateTo: String by lazy { intent.getStringExtra(Constants.KEY_NAVIGATE_PAGE) ?: "" }
  // Read when the activity is constructed, before onCreate; if no profile is stored,
  // userModel?.pkid.toString() yields the string "null" in both the adapter and sendMessage.
  private val userModel: UserDbModel? = getUserProfileFromDB()
  val awsClient: AWSClient by lazy { AWSClient.with(this) }
  private val permissionManager : PermissionManager by lazy { PermissionManager(this) }

  // Holds only the joined history and loaded-more pages; messages added through addToStart in
  // sendMessage and onMessageReceived are not stored here, yet onLoadMore takes its cursor from
  // this list.
  val messageList = arrayListOf<Message>()
  val messageListAdapter: MessagesListAdapter<Message> by lazy {
    // ChatKit treats messages whose user id equals this sender id as outgoing, so it must match
    // the id sendMessage puts in MessageModel.
    MessagesListAdapter<Message>(userModel?.pkid.toString(), getVoiceMessageHolders(), imageLoader)
  }

  private val imageLoader: ImageLoader by lazy {
    object : ImageLoader {
      override fun loadImage(view: ImageView?, url: String?) {
        // Every chat image is loaded by Glide, resized to 800x600 and centre-cropped.
        Glide
                .with(this@ChatActivity)
                .load(url)
                .apply(RequestOptions().override(800, 600).centerCrop())
                .into(view)
      }
    }
  }

  //region Lifecycle methods
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_chat_support)
    setupActionBar(uiChatToolbar)
    setupChat()
    setListeners()
    connectToChat()

    // With a non-empty pkid, the unread badge for this order and counterpart is reset to 0;
    // otherwise HomeActivity is opened without finishing this activity, and setUpUI still runs.
    if(userOrCaptainPkid!=null && userOrCaptainPkid!="") {
      saveOrderBadgeToDB(0, orderId,userOrCaptainPkid!!.toLong())

    } else{
      startActivity(HomeActivity::class.java)

    }
    setUpUI()
  }

  private fun setUpUI() {
    // Any value other than the two chat constants leaves the title from the layout.
    if (titleUserOrCaptain == Constants.CHAT_USER) uiTvTitle.text = getString(R.string.raldano_user) else if (titleUserOrCaptain == Constants.CHAT_CAPTAIN) uiTvTitle.text = getString(R.string.raldano_captain)
  }

  override fun onResume() {
    super.onResume()
    // Listeners are registered again on every resume and are removed only in onDestroy.
    ChatManager.listenMessageChat(this)
    ChatManager.listenTyping(this)
  }

  override fun onDestroy() {
    // Leaving is requested while the socket is still connected, before the listeners are cleared
    // and the socket is disconnected below.
    ChatManager.leaveChat(chatId)
    // This removes all messages and typing listeners
    ChatManager.destroyListeners()
    // This disconnects the socket
    SocketManager.disconnect()
    super.onDestroy()
  }
  //endregion

  //region Private methods
  private fun setupChat() {
    uiMessageList.setAdapter(messageListAdapter)
    // The transfer bar stays hidden until an upload reports STARTED.
    uiPbTransferProgress.gone()
  }

  private fun setListeners() {
    // sendMessage's Boolean becomes ChatKit's submit result, so blank input returns false and is
    // left in the field.
    uiMessageInput.setInputListener { sendMessage(it.toString(), Constants.MESSAGE_TYPE_TEXT) }
    uiMessageInput.setAttachmentsListener { showAttachmentsDialog() }
    messageListAdapter.setOnMessageClickListener { message -> onMessageClick(message) }
    // The page and total count ChatKit passes are ignored; paging uses the createdAt cursor in
    // onLoadMore.
    messageListAdapter.setLoadMoreListener { _, _ -> onLoadMore() }
  }

  private fun onMessageClick(message: Message) {
    // Text messages do nothing on click; image, voice and location open a viewer, player or map,
    // and any other type is ignored.
    when (message.messageType) {
      Constants.MESSAGE_TYPE_TEXT -> {}

      Constants.MESSAGE_TYPE_IMAGE -> {
        startActivityWithAnimation(ImageViewerActivity.createIntent(this, message.imageUrl!!))
      }

      Constants.MESSAGE_TYPE_VOICE -> {
        AudioPlayerDialogFragment.newInstance(message.voice?.url!!)
          .show(fragmentManager, AudioPlayerDialogFragment.TAG)
      }

      Constants.MESSAGE_TYPE_LOCATION -> {
        // Falls back to 0,0 when the message carries no location
        openGoogleMap(this, message.messageModel?.body ?: "0,0")
      }
    }
  }

  private fun connectToChat() {
    showProgressDialog()
    // The progress dialog is dismissed after 8000 ms even if the join never answers; the join
    // callback also dismisses it.
    delayAction(8000) { dismissProgress() }

    // Joining happens only inside the connect callback, so the socket is up before joinChat is
    // called.
    SocketManager.connect(javaClass.simpleName) {
      ChatManager.joinChat(orderId, userOrCaptainPkid) { chat, error, result ->
        dismissProgress()

        when (result) {
          Result.Success -> {
            chat?.let {
              chatId = chat.conversationId
              // History is kept in messageList so onLoadMore has a cursor, then appended in the
              // given order (reverse false).
              messageList.addAll(parseMessages(chat.messages))
              messageListAdapter.addToEnd(messageList, false)
            }
          }

          Result.Failure -> error.handle(this)
        }
      }
    }
  }

  // super finishes the activity; HomeActivity is started afterwards only when the launching intent
  // asked for VALUE_NAVIGATE_PAGE.
  override fun onBackPressed() {
    super.onBackPressed()
    gotoHomeActivity()
  }

  private fun gotoHomeActivity() {
    if(navigateTo==Constants.VALUE_NAVIGATE_PAGE) {
      startActivity(Intent(this@ChatActivity, HomeActivity::class.java))
      finish()
    }
  }

  private fun showAttachmentsDialog() {
    ChatAttachmentTypeDialogFragment.newInstance(true, actionAddAttachment())
      .show(fragmentManager, ChatAttachmentTypeDialogFragment.TAG)
  }

  // Returns the callback the attachment dialog invokes with the chosen type.
  private fun actionAddAttachment(): (ChatAttachmentTypeDialogFragment.AttachmentType) -> Unit = { attachmentType: ChatAttachmentTypeDialogFragment.AttachmentType ->
    when (attachmentType) {
      ChatAttachmentTypeDialogFragment.AttachmentType.FILE -> actionOpenGallery()
      ChatAttachmentTypeDialogFragment.AttachmentType.CAMERA -> actionOpenCamera()
      ChatAttachmentTypeDialogFragment.AttachmentType.VOICE -> actionRecordAudio()
      ChatAttachmentTypeDialogFragment.AttachmentType.LOCATION -> {
        // The picked place comes back through onActivityResult under REQ_CODE_LOCATION.
        startActivityWithAnimation(AddressPickerActivity::class.java, REQ_CODE_LOCATION)
      }
    }
  }

  private fun actionOpenGallery() {
    // Gallery needs storage only, camera needs camera plus storage, and voice needs storage plus
    // audio recording; the same sets are requested when missing.
    if (permissionManager.hasPermissions(Permission.STORAGE)) {
      pictureManager.captureImage(PictureManager.CaptureType.GALLERY)
    } else {
      showRequestPermissionDialog(R.string.msg_permission_request_for_gallery) {
        permissionManager.requestPermission(REQ_PERMISSION_EXTERNAL_STORAGE, Permission.STORAGE)
      }
    }
  }

  private fun actionOpenCamera() {
    if (permissionManager.hasPermissions(Permission.CAMERA, Permission.STORAGE)) {
      pictureManager.captureImage(PictureManager.CaptureType.CAMERA)
    } else {
      showRequestPermissionDialog(R.string.msg_permission_request_for_camera) {
        permissionManager.requestPermission(REQ_PERMISSION_CAMERA, Permission.CAMERA, Permission.STORAGE)
      }
    }
  }

  private fun actionRecordAudio() {
    if (permissionManager.hasPermissions(Permission.STORAGE, Permission.RECORD_AUDIO)) {
      recordAudio()
    } else {
      showRequestPermissionDialog(R.string.msg_permission_request_for_voice) {
        permissionManager.requestPermission(REQ_PERMISSION_AUDIO, Permission.STORAGE, Permission.RECORD_AUDIO)
      }
    }
  }

  // Allow runs block, which triggers the system request; Decline only closes the dialog.
  private fun showRequestPermissionDialog(@StringRes string: Int, block: () -> Unit) {
    AlertDialog.Builder(this)
      .setMessage(getString(string))
      .setPositiveButton(R.string.str_allow, { _, _ -> block() })
      .setNegativeButton(R.string.str_decline, null)
      .show()
  }

  private fun recordAudio() {
    // A null file from the recorder sends nothing, and the duration is not used.
    AudioRecordingDialogFragment.newInstance { audioFile, duration ->
      audioFile?.let {
        awsClient.uploadAudio(it) { state, current, total, url ->
          when (state){
            AwsTransferState.STARTED -> uiPbTransferProgress.animateViewFromBottom()
            AwsTransferState.IN_PROGRESS -> displayProgress(current, total)
            AwsTransferState.COMPLETED ->{
              // The bar is reset to 0 before hiding so the next upload starts from empty.
              uiPbTransferProgress.progress = 0
              uiPbTransferProgress.hideFromTop()
              sendMessage(url, Constants.MESSAGE_TYPE_VOICE)
            }
            AwsTransferState.ERROR -> showSomethingWrong()
          }
        }
      }
    }
      .show(fragmentManager, AudioRecordingDialogFragment.TAG)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // The location is sent as "latitude,longitude", the same form onMessageClick passes to
    // openGoogleMap.
    if (requestCode == REQ_CODE_LOCATION && resultCode == Activity.RESULT_OK) {
      val location = data?.getParcelableExtra<PlaceModel>(AddressPickerActivity.KEY_PLACE)
      sendMessage("${location?.latitude},${location?.longitude}", Constants.MESSAGE_TYPE_LOCATION)
    }

    // PictureManager gets every activity result, including the location one, with no request-code
    // check here; it supplies a file path that is uploaded to the picture bucket.
    pictureManager.onResult(requestCode, resultCode, data) {
        filepath: String?, _: Int ->
      awsClient.uploadPictureLiveChatOrBankReciept("tmmmtpicturebucket", File(filepath), onUploadPicture())
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // PermissionManager turns the grant results into a Result and passes it back with the request
    // code, which picks the action to retry.
    permissionManager.onPermissionResult(requestCode, grantResults) { reqCode, result ->

      when(reqCode) {
        REQ_PERMISSION_CAMERA -> processCameraPermissionResult(result)
        REQ_PERMISSION_AUDIO -> processAudioPermissionResult(result)
        REQ_PERMISSION_EXTERNAL_STORAGE -> processGalleryPermissionResult(result)
      }
    }
  }

  private fun processGalleryPermissionResult(result: Result) {
    when (result) {
      Result.Success -> pictureManager.captureImage(PictureManager.CaptureType.GALLERY)
      Result.Failure -> showNegativeSnackBar(R.string.msg_permission_denied_for_gallery)
    }
  }

  private fun processCameraPermissionResult(result: Result) {
    when (result) {
      Result.Success -> pictureManager.captureImage(PictureManager.CaptureType.CAMERA)
      Result.Failure -> showNegativeSnackBar(R.string.msg_permission_denied_for_camera)
    }
  }

  private fun processAudioPermissionResult(result: Result) {
    when (result) {
      Result.Success -> recordAudio()
      Result.Failure -> showNegativeSnackBar(R.string.msg_permission_denied_for_audio_recording)
    }
  }

  // Same flow as the audio upload in recordAudio, except the completed URL is sent as an image
  // message.
  private fun onUploadPicture(): (AwsTransferState, Long, Long, String) -> Unit = { state: AwsTransferState, current: Long, total: Long, url: String ->
    when (state){
      AwsTransferState.STARTED -> uiPbTransferProgress.animateViewFromBottom()
      AwsTransferState.IN_PROGRESS -> displayProgress(current, total)
      AwsTransferState.COMPLETED -> {
        uiPbTransferProgress.progress = 0
        uiPbTransferProgress.hideFromTop()
        sendMessage(url, Constants.MESSAGE_TYPE_IMAGE)
      }
      AwsTransferState.ERROR -> showSomethingWrong()
    }
  }

  internal fun displayProgress(current: Long, total: Long) {
    // A zero current value is skipped; for example, 512 of 2048 bytes gives (512.0 / 2048) * 100 =
    // 25 percent.
    if (current != 0L) {
      val percentage = ((current.toDouble() / total) * 100).toInt()
      Logger.i("uploaded: $current, total: $total, percentage: $percentage, $percentage")

      // The animated setProgress overload exists only from API 24 (N).
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        uiPbTransferProgress.setProgress(percentage, true)
      } else {
        uiPbTransferProgress.progress = percentage
      }
    }
  }

  internal fun sendMessage(msg: String, msgType: String): Boolean {
    // Whitespace-only text is rejected here, so upload URLs and location strings are the only
    // other inputs and are never blank in normal flow.
    if (msg.trim().isEmpty()) return false
    // chatId and orderId may be null if the join has not completed.
    val message = MessageModel(msg, msgType, userModel?.pkid.toString(), userModel?.name, chatId, orderId, userOrCaptainPkid)

    ChatManager.sendMessageChat(message) { chat, error, result ->
      when (result) {
        Result.Success -> chat?.let {
          // The message appears only after the server confirms it, added at the start with
          // scrolling, and it is not added to messageList.
          messageListAdapter.addToStart(Message(it), true)
        }
        Result.Failure -> error.handle(this)
      }
    }
    return true
  }

  override fun onMessageReceived(message: MessageModel?, error: ErrorResponse?, result: Result) {
    when (result) {
      Result.Success -> message?.let {
        // When the stored background flag is true, a notification is shown whose intent reopens
        // this activity with CLEAR_TOP; the message is still added to the list.
        if (getBackgroundStateFromDB()) {
          val msg = getString(R.string.msg_new_customer_support_message)
          PushNotificationManager.showNotification(this@ChatActivity, msg, ChatActivity::class.java, PushNotificationManager.IntentFlag.CLEAR_TOP)
        }

        messageListAdapter.addToStart(Message(it), true)
      }
      Result.Failure -> error.handle(this)
    }
  }

  private fun onLoadMore() {
    // With no history loaded, nothing is requested, so paging works only after joinChat returned
    // messages.
    if (messageList.isNotEmpty()) {
      // The cursor is the createdAt of the last element of messageList, which is the last message
      // appended by the join or a previous page.
      val loadMoreModel = LoadMoreMessageModel(chatId, messageList.last().messageModel?.createdAt)

      ChatManager.loadMore(loadMoreModel) { loadMore, error, result ->
        when (result) {
          Result.Success -> loadMore?.let {
            val messages = parseMessages(it.data)
            // An empty page changes nothing, so the cursor stays the same for the next request.
            if (messages.isNotEmpty()) {
              messageList.addAll(messages)
              messageListAdapter.addToEnd(messages, false)
            }
          }

          Result.Failure -> {
            error.handle(this)
          }
        }
      }
    }
  }

  // The subtitle is visible only while the other side reports typing.
  override fun onTypingStateChange(typing: Boolean) = when (typing) {
    true -> uiTvSubtitle.visible()
    else -> uiTvSubtitle.gone()
  }

  // A null list yields an empty result, and each MessageModel is wrapped in a Message.
  internal fun parseMessages(messages: List<MessageModel>?): List<Message> {
    val list = arrayListOf<Message>()
    messages?.forEach { list.add(Message(it)) }
    return list
  }
  //endregion

  //region Voice message content

  private fun getVoiceMessageHolders(): MessageHolders {
    // toByte parses the voice type string as a number and throws NumberFormatException if it is
    // not numeric.
    return MessageHolders()
      .registerContentType(
        Constants.MESSAGE_TYPE_VOICE.toByte(),
        IncomingVoiceMessageViewHolder::class.java,
        R.layout.model_chat_incoming_voice_message,
        OutcomingVoiceMessageViewHolder::class.java,
        R.layout.model_chat_outcoming_voice_message,
        object : MessageHolders.ContentChecker<Message> {
          // Only voice messages with a non-empty URL use the voice holders; all others fall back
          // to ChatKit's default holders.
          override fun hasContentFor(message: Message?, type: Byte): Boolean =
            type == Constants.MESSAGE_TYPE_VOICE.toByte() && !message?.voice?.url.isNullOrEmpty()
        })
  }
  //endregion
}
