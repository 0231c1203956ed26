/*
 * Drives the merchant app's chat screens end to end on Robolectric against the test server. The
 * screens covered are the order chat with customer and captain, the support chat and its pop-up,
 * and the permission gate on attachments. Each test first builds its state on the server
 * (merchant, store, order, captain, incoming messages), signs in through AppTest's helpers, opens
 * a chat and waits until it has joined its conversation. Private helpers play the device's part:
 * they answer gallery, camera and crop requests, write the recorder's file and feed permission
 * results. Sent messages are checked on the server by media code and body, received ones by the
 * rows the list holds.
 */
package com.raldano.tmmmtmerchant

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.raldano.tmmmtmerchant.activity.ChatSupportActivity
import com.raldano.tmmmtmerchant.activity.ImageViewerActivity
import com.raldano.tmmmtmerchant.db.getBadgeFromDB
import com.raldano.tmmmtmerchant.dialog.AudioPlayerDialogFragment
import com.raldano.tmmmtmerchant.dialog.AudioRecordingDialogFragment
import com.raldano.tmmmtmerchant.dialog.ChatAttachmentTypeDialogFragment
import com.raldano.tmmmtmerchant.dialog.ChatSupportDialogActivity
import com.raldano.tmmmtmerchant.pushhandler.PushMessageDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.util.DataSource
import sa.raldano.pushservice.manager.SocketManager
import java.io.File
import java.io.FileOutputStream

class ChatJobsTest : AppTest() {
    /**
     * Read on each use rather than stored, since each test runs with its own application object.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A 4×3 PNG made per test instance; it is both the gallery's pick and the crop's output, so
     * uploads can be compared with it byte for byte.
     */
    private val png = File.createTempFile("pic", ".png").apply {
        FileOutputStream(this).use { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** A new merchant each test, as after a logout; FileProvider's roots of this test's data directory, as in a new process. */
    @Before fun fresh() {
        // The pop-up flag must start true: supportChatScreen checks that it turns false while the
        // support screen is open and true again after leaving.
        SocketManager.clearData(); PushMessageDispatcher.showSupportPopUp = true
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    private fun getString(id: Int) = app.getString(id)
    /**
     * Takes the raw button constant and accepts only the support-library dialog; unlike AppTest's
     * version it does not run the host afterwards.
     */
    private fun dialogButton(which: Int) = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).getButton(which).performClick()

    /**
     * Without these grants, picking an attachment first shows the permission dialog, as
     * attachmentNeedsPermissionsAndSendsNothingBlank relies on.
     */
    private fun grantAll() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

    /** A merchant's Home with one accepted order that has a captain; returns Home, the order id and the merchant's pkid. */
    private fun acceptedOrder(): Triple<Activity, String, Long> {
        val mobile = newPhone()
        val pkid = server.addMerchant("966", mobile, "Test Merchant")
        // The order has no items; the captain assigned next supplies the driverPkid the captain
        // chat talks to.
        val order = server.placeOrder(server.addStore(pkid, "s$mobile", "Test Store"), emptyList())
        server.assignCaptain(order)
        val home = signIn(mobile)
        // The new order reaches Home only after it opens, so the accept button is awaited rather
        // than assumed.
        check(until { home.findViewById<View>(R.id.uiBtnNewOrderAccept) != null })
        home.click(R.id.uiBtnNewOrderAccept)
        // The chat icons appear once the accept is processed.
        check(until { home.findViewById<View>(R.id.uiIvChatUser) != null })
        return Triple(home, order, pkid)
    }

    private fun Activity.list() = findViewById<RecyclerView>(R.id.uiMessageList)
    /**
     * Counts adapter items, including messages scrolled off screen, unlike AppTest's rows(listId),
     * which sees only laid-out children.
     */
    private fun Activity.rows() = list().adapter!!.itemCount
    /** The row of the message at adapter [position] (0 = newest), laid out. */
    private fun Activity.row(position: Int): View {
        // A holder exists only for laid-out positions; scrolling and running the host first keeps
        // the lookup below from returning null.
        list().scrollToPosition(position); run(100)
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }
    private fun Activity.write(text: String) {
        val input = findViewById<View>(R.id.uiMessageInput)
        // The input and send button are found by tag inside the input view; the send is not
        // awaited here, so callers wait with until.
        input.findViewWithTag<EditText>("messageInput").setText(text)
        input.findViewWithTag<View>("messageSendButton").performClick()
    }
    /** Opens the attachment chooser; returns its entry [item]. */
    private fun Activity.chooser(item: Int): View {
        findViewById<View>(R.id.uiMessageInput).findViewWithTag<View>("attachmentButton").performClick(); run(100)
        // Earlier chooser fragments can still be in the fragment manager, so the newest one is
        // taken.
        return fragmentManager.fragments.filterIsInstance<ChatAttachmentTypeDialogFragment>().last().view!!.findViewById(item)
    }
    private fun Activity.attach(item: Int): AudioRecordingDialogFragment? {
        chooser(item).performClick(); run(100)
        // Only the voice entry opens a recording dialog; for the other entries this is usually
        // null.
        return fragmentManager.fragments.filterIsInstance<AudioRecordingDialogFragment>().lastOrNull()
    }
    /** Whether the chat joined its conversation on the server and lists [rows] messages; drops earlier start requests. */
    private fun joined(chat: Activity, pkid: Long, rows: Int = 0): Boolean {
        // Drains pending for-result starts so later checks of nextStartedActivityForResult see
        // only what the chat starts from here on.
        while (shadowOf(chat).nextStartedActivityForResult != null) Unit
        // Joined means the server has a socket client with this pkid in at least one room; with
        // rows = 0 the second wait passes at once.
        return until { server.io.clients().any { it.pkid == "$pkid" && it.rooms.isNotEmpty() } } && until { chat.rows() >= rows }
    }

    /** The picture app (gallery or camera) and the system crop answer as the device does; returns what asked for the picture. */
    private fun pickFromGallery(chat: Activity, fromCamera: Boolean = false): Intent {
        val pick = shadowOf(chat).nextStartedActivityForResult
        // The camera answers with no data because the app reads its own output file; the gallery
        // answers with a file Uri of the PNG.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, if (fromCamera) null else Intent().setData(Uri.fromFile(png)))
        val crop = shadowOf(chat).nextStartedActivityForResult.intent
        assertEquals("com.android.camera.action.CROP", crop.action)
        // The crop's output Uri names a file under cacheDir/SthatImages; writing the PNG there
        // does the crop screen's work, and the app uploads that file.
        File(File(app.cacheDir, "SthatImages"), crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(png.readBytes())
        shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, null)
        // Returns the first request so a caller can tell whether the camera or the gallery was
        // asked.
        return pick.intent
    }

    /** Records a voice message; the recorder's file (the device's part) is placed where the code expects it. */
    private fun recordVoice(chat: Activity): File {
        val dialog = chat.attach(R.id.uiLlVoice)!!
        // The private field is read because the shadow recorder writes no file of its own.
        val file = dialog.javaClass.getDeclaredField("audioFile").apply { isAccessible = true }.get(dialog) as File
        // The folder may not exist yet; 2048 bytes give the upload real content to compare.
        file.parentFile.mkdirs(); file.writeBytes(ByteArray(2048) { it.toByte() })
        // The shadow retriever reports 1500 ms for this path when the app asks for the file's
        // duration.
        ShadowMediaMetadataRetriever.addMetadata(file.absolutePath, MediaMetadataRetriever.METADATA_KEY_DURATION, "1500")
        dialog.view!!.findViewById<View>(R.id.uiLlSend).performClick()
        return file
    }

    private fun sent(list: () -> List<com.google.gson.JsonObject>, media: String) = run {
        // Support's own messages of the same media code are skipped, so in supportChatScreen the
        // wait is for the merchant's voice message, not support's.
        check(until { list().any { it["media"].asString == media && it["from"].asString != "support" } }) { "no $media message sent" }
        // Returns the body of the newest message with that media code.
        list().last { it["media"].asString == media }["body"].asString
    }

    @Test
    fun orderChatWithCustomerAndCaptain() {
        val (home, order, pkid) = acceptedOrder()
        // The customer's pkid keys the order's conversation on the server.
        val customer = server.order(order)!!["userPkid"].asString
        // Written before the chat opens, so joining has to load it as the one row awaited below.
        server.customerWrites(order, "Hello, is it ready?")
        grantAll()
        home.click(R.id.uiIvChatUser)
        val chat = next()
        assertTrue(joined(chat, pkid, 1))
        assertEquals("Hello, is it ready?", chat.row(0).findViewWithTag<TextView>("messageText").text.toString())
        chat.write("Almost")
        check(until { server.chatMessages(order, customer).any { it["body"].asString == "Almost" } })
        server.customerWrites(order, "Thanks")
        // Three rows: the customer's greeting, "Almost" and "Thanks".
        assertTrue(until { chat.rows() == 3 })
        server.typing(pkid, order, true)
        assertTrue(until { chat.findViewById<View>(R.id.uiTvSubtitle).visibility == View.VISIBLE })
        assertEquals(getString(R.string.lbl_typing), chat.textOf(R.id.uiTvSubtitle))
        server.typing(pkid, order, false)
        assertTrue(until { chat.findViewById<View>(R.id.uiTvSubtitle).visibility == View.GONE })

        chat.attach(R.id.uiLlFiles)
        pickFromGallery(chat)
        // Media "2" is a picture; its body is the uploaded file name, matched below.
        val picture = sent({ server.chatMessages(order, customer) }, "2")
        assertTrue(picture, picture.matches(Regex("BCAST_AU_\\d{8}_\\d{6}_\\d{1,3}\\.jpeg")))
        assertTrue(server.file(picture)!!.contentEquals(png.readBytes()))
        val voice = recordVoice(chat)
        // A voice message (media "1") carries the recorded file's name as its body.
        assertEquals(voice.name, sent({ server.chatMessages(order, customer) }, "1"))
        assertTrue(voice.name.startsWith("AMSG_AU_${pkid}_") && server.file(voice.name)!!.contentEquals(voice.readBytes()))
        // A location: the picker starts at the device's location, Confirm sends it as "lat,lon"
        locateDevice(24.7, 46.68)
        chat.forResult(chat.chooser(R.id.uiLlLocation)) {
            // The picker shows the fix with five decimals: 24.7 becomes "24.70000".
            assertTrue(until { textOf(R.id.uiTvSelectedAddress) == "24.70000, 46.68000" })
            click(R.id.uiBtnConfirm)
        }
        // Media "3" sends the coordinates as plain doubles: "24.7,46.68".
        assertEquals("24.7,46.68", sent({ server.chatMessages(order, customer) }, "3"))
        // Six rows: three texts plus picture, voice and location.
        assertTrue(until { chat.rows() == 6 })
        // Newest first: 0 is the location, 1 the voice, 2 the picture.
        chat.row(2).performClick() // the picture, full screen
        val viewer = next()
        assertEquals(ImageViewerActivity::class.java, viewer.javaClass)
        // The viewer gets a full URL built from the uploaded picture's name.
        assertEquals("https://images.example/picturebucket/$picture", viewer.intent.getStringExtra("key.image.url"))
        assertTrue(until { viewer.findViewById<ImageView>(R.id.uiIvImageViewer).drawable != null })
        viewer.finish()
        // Once the order is cancelled the server refuses the chat's messages, and the chat says so
        server.cancelOrder(order)
        chat.write("Still there?")
        // The server's refusal shows as the app's error text followed by " 6002".
        assertTrue(until { chat.snack() == getString(R.string.toast_server_response_error) + " 6002" })

        chat.onBackPressed()
        assertTrue(until { !server.socketConnected(pkid) })
        // Nothing written from the customer chat reached the captain's conversation.
        assertTrue(server.chatMessages(order, server.order(order)!!["driverPkid"].asString).isEmpty())
    }

    @Test
    fun captainChatResetsItsBadgeAndShowsEachMessageType() {
        val (home, order, pkid) = acceptedOrder()
        val captain = server.order(order)!!["driverPkid"].asString
        home.click(R.id.uiIvChatUser)
        val withCustomer = next()
        check(joined(withCustomer, pkid))
        server.captainWrites(order, "At the door") // not joined to the captain's conversation: a chat push
        // One badge entry for this order and this captain, counting one message.
        assertTrue(until { getBadgeFromDB()?.orderCounts?.any { it.orderId == order && it.fromid == captain.toLong() && it.chatCount == 1 } == true })
        server.captainWrites(order, "24.7136,46.6753", "3")
        withCustomer.onBackPressed()
        // The customer chat's socket must be gone first, so the join awaited next belongs to the
        // captain chat.
        check(until { !server.socketConnected(pkid) })
        home.click(R.id.uiIvChatCaptain)
        val chat = next()
        assertTrue(joined(chat, pkid, 2))
        // Opening the captain chat sets that captain's badge count back to 0.
        assertEquals(0, getBadgeFromDB()!!.orderCounts!!.first { it.fromid == captain.toLong() }.chatCount)
        assertEquals(getString(R.string.raldano_captain), chat.findViewById<TextView>(R.id.uiTvTitle).text.toString())

        // A location shows as no text and opens the map there
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("com.google.android.apps.maps", "Maps"))
        // A geo: VIEW handler is registered so tapping a location row resolves to an activity.
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("com.google.android.apps.maps", "Maps"),
            IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("geo"); addCategory(Intent.CATEGORY_DEFAULT) })
        chat.row(0).performClick()
        // The location body is used both as the point and as the query of the geo: Uri.
        assertEquals("geo:24.7136,46.6753?q=24.7136,46.6753", shadowOf(app).nextStartedActivity.dataString)
        // A voice message from the captain shows its player row and plays from it
        server.captainWrites(order, "AMSG_AU_9_20200101_120000.mp4", "1")
        check(until { chat.rows() == 3 })
        assertTrue(chat.row(0).findViewById<View>(R.id.uiTvDuration) != null)
        val url = "https://audio.example/audiomsgbucket/AMSG_AU_9_20200101_120000.mp4"
        // Gives the shadow player a 1500 ms entry for the URL the app builds from the voice file's
        // name.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(1500, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE } // a wrong call errs as on a device
        chat.row(0).performClick(); run(300)
        val player = chat.fragmentManager.fragments.filterIsInstance<AudioPlayerDialogFragment>().last().view!!
        val status = player.findViewById<TextView>(R.id.uiTvPlayerStatus)
        // Sequence checked: ready, stop before any play gives stopped, play gives playing, play
        // again gives paused, then stop gives stopped.
        assertEquals(getString(R.string.str_ready), status.text.toString())
        player.findViewById<View>(R.id.uiLlStop).performClick() // before ever playing
        assertEquals(getString(R.string.str_stopped), status.text.toString())
        player.findViewById<View>(R.id.uiLlPlay).performClick()
        assertEquals(getString(R.string.str_playing), status.text.toString())
        val stopIcon = (player.findViewById<android.view.ViewGroup>(R.id.uiLlStop).getChildAt(0) as ImageView).drawable
        assertEquals(R.drawable.ic_stop, shadowOf(stopIcon).createdFromResId) // its own icon, not pause's
        player.findViewById<View>(R.id.uiLlPlay).performClick()
        assertEquals(getString(R.string.str_paused), status.text.toString())
        player.findViewById<View>(R.id.uiLlStop).performClick()
        assertEquals(getString(R.string.str_stopped), status.text.toString())
    }

    @Test
    fun supportChatScreen() {
        val mobile = newPhone()
        val pkid = server.addMerchant("966", mobile, "Test Merchant")
        server.addStore(pkid, "s$mobile", "Test Store")
        // Twenty-five support messages exist before sign-in, more than the first page holds.
        repeat(25) { server.supportWrites(pkid, "Note $it") }
        val home = signIn(mobile)
        grantAll()
        home.findViewById<View>(R.id.navigation_account).performClick(); run(300)
        home.click(R.id.UiTvCustomerSupport)
        val chat = next()
        assertEquals(ChatSupportActivity::class.java, chat.javaClass)
        // The first page shows 20 messages.
        assertTrue(joined(chat, pkid, 20))
        // While the support screen is open, support pushes do not open the pop-up.
        assertTrue(!PushMessageDispatcher.showSupportPopUp)
        assertEquals(0, getBadgeFromDB()!!.supportCount)
        // Scrolling to the oldest loaded row loads the remaining five.
        chat.list().scrollToPosition(19)
        assertTrue(until { chat.rows() == 25 }) // older ones on scroll

        chat.write("My order is late")
        sent({ server.supportMessages(pkid) }, "0")
        server.supportWrites(pkid, "Checking")
        server.supportWrites(pkid, "AMSG_AU_9_20200101_120000.mp4", "1")
        // 28 = 25 earlier messages, the merchant's one and support's two.
        assertTrue(until { chat.rows() == 28 })
        // The avatar view marks a received row.
        assertTrue(chat.row(0).findViewById<View>(R.id.messageUserAvatar) != null) // received voice drawn as received
        // A null order means support itself is typing.
        server.typing(pkid, null, true)
        assertTrue(until { chat.findViewById<View>(R.id.uiTvSubtitle).visibility == View.VISIBLE })

        // A camera activity is registered so the capture intent resolves to something.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("camera", "Camera"))
        shadowOf(app.packageManager).addIntentFilterForActivity(ComponentName("camera", "Camera"),
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        chat.attach(R.id.uiLlCamera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pickFromGallery(chat, fromCamera = true).action)
        assertTrue(server.file(sent({ server.supportMessages(pkid) }, "2"))!!.contentEquals(png.readBytes()))
        assertEquals(recordVoice(chat).name, sent({ server.supportMessages(pkid) }, "1"))
        // Leaving while recording frees the recorder
        val recording = chat.attach(R.id.uiLlVoice)!!
        // The recorder is read from the private field so its state can be checked after leaving.
        val recorder = recording.javaClass.getDeclaredField("audioRecorder").apply { isAccessible = true }.get(recording) as MediaRecorder
        chat.onBackPressed()
        assertTrue(until { PushMessageDispatcher.showSupportPopUp })
        // Leaving the screen released the recorder left mid-recording.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).state)
    }

    @Test
    fun supportPopUpOnLiveChatPush() {
        val (home, _, pkid) = acceptedOrder()
        home.click(R.id.uiIvChatUser)
        check(joined(next(), pkid))
        shadowOf(app).clearNextStartedActivities() // Home's permission request
        // A support message while the order chat is open brings up the pop-up screen.
        server.supportWrites(pkid, "Hello from support")
        val popUp = next()
        assertEquals(ChatSupportDialogActivity::class.java, popUp.javaClass)
        assertTrue(until { popUp.rows() == 1 })
        popUp.write("Hi")
        assertEquals("Hi", sent({ server.supportMessages(pkid) }, "0"))
        server.supportWrites(pkid, "How can we help?")
        server.supportWrites(pkid, "AMSG_AU_9_20200101_120000.mp4", "1")
        // Four rows: support's greeting, "Hi", then the text and voice from support.
        assertTrue(until { popUp.rows() == 4 })
        assertTrue(popUp.row(0).findViewById<View>(R.id.messageUserAvatar) != null)
    }

    /** The system's answer to the activity's request (ChatActivity's code for storage). */
    private fun answerPermissions(chat: Activity, result: Int) {
        // Drains every started activity and keeps the last, the system's permission request.
        val asked = generateSequence { shadowOf(app).nextStartedActivity }.last()
        val names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // -1 is PERMISSION_DENIED and 0 is PERMISSION_GRANTED, given for every name asked.
        chat.onRequestPermissionsResult(3355, names, IntArray(names.size) { result })
    }

    @Test
    fun attachmentNeedsPermissionsAndSendsNothingBlank() {
        val (home, order, pkid) = acceptedOrder()
        val customer = server.order(order)!!["userPkid"].asString
        home.click(R.id.uiIvChatUser)
        val chat = next()
        check(joined(chat, pkid))
        // Blank text; the empty conversation checked at the end shows it was never sent.
        chat.write("   ")
        // Declined: no picker; allowed but denied by the system: a message, no picker
        chat.attach(R.id.uiLlFiles)
        // Declines the dialog the chooser shows while permissions are missing.
        dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE)
        assertEquals(null, shadowOf(chat).nextStartedActivityForResult)
        chat.attach(R.id.uiLlFiles)
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        answerPermissions(chat, -1)
        assertEquals(null, shadowOf(chat).nextStartedActivityForResult)
        // Allowed: the gallery opens
        chat.attach(R.id.uiLlFiles)
        dialogButton(android.content.DialogInterface.BUTTON_POSITIVE)
        // Grants first so the device's permission state agrees with the granted answer.
        grantAll()
        answerPermissions(chat, 0)
        // The gallery opens as a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(chat).nextStartedActivityForResult.intent.action)
        run(500)
        // After half a second, neither the blank text nor the unfinished attachments reached the
        // customer's conversation.
        assertTrue(server.chatMessages(order, customer).isEmpty())
    }
}
