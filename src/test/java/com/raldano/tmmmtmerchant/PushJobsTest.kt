/*
 * Robolectric tests follow order pushes from the test server into the merchant app, both over the
 * push SDK's socket and through FCM messages, and check the SDK's reconnecting, cleanup, config
 * checks and logging. chatOpen signs in, accepts an order and opens its customer chat, which is
 * the screen that connects the socket. The mobile field it sets feeds pkid for every later lookup
 * on the server. A delivered push is checked by reading the order push that the app last stored in
 * its database.
 */
package com.raldano.tmmmtmerchant

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.raldano.tmmmtmerchant.activity.HomeActivity
import com.raldano.tmmmtmerchant.db.getOrderPushFromDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sa.raldano.pushservice.Config
import sa.raldano.pushservice.enums.AppCode
import sa.raldano.pushservice.enums.BuildType
import sa.raldano.pushservice.enums.UserType
import sa.raldano.pushservice.manager.SocketManager
import standin.host.Host
import standin.server.SocketIo
import standin.server.StandInServer

class PushJobsTest : AppTest() {
    private var mobile = ""
    /**
     * This lookup means something only after a test has assigned a new phone to mobile.
     */
    private val pkid get() = pkidOf(mobile)
    private val app get() = RuntimeEnvironment.getApplication()

    /** A device runs one process per app start; the SDK's socket object would outlive a test here. */
    @Before
    fun freshProcess() = SocketManager.clearData()

    /**
     * Places an order for one Tea priced 5.0 in the current store.
     */
    private fun order() = server.placeOrder("s$mobile", listOf(StandInServer.Item(server.addProduct("s$mobile", "Tea", 5.0))))

    /** From the launcher to Home, an accepted order, and its customer chat: the screen that connects the socket. */
    private fun chatOpen(): Activity {
        mobile = newPhone()
        val home = signInWithStore(mobile)
        order()
        // Switching tabs makes Home load again and show the new order with its accept button.
        home.click(R.id.navigation_orders); home.click(R.id.navigation_home)
        assertTrue(until { home.inRow(R.id.uiRvOrders, R.id.uiBtnNewOrderAccept) != null })
        home.inRow(R.id.uiRvOrders, R.id.uiBtnNewOrderAccept)!!.performClick()
        assertTrue(until { home.inRow(R.id.uiRvOrders, R.id.uiIvChatUser) != null })
        home.inRow(R.id.uiRvOrders, R.id.uiIvChatUser)!!.performClick()
        val chat = next()
        assertTrue(until { server.socketConnected(pkid) })
        return chat
    }

    /**
     * Creates the SDK's FCM service from its class name through Robolectric; each call gives a new
     * instance.
     */
    private fun firebase() = Robolectric.buildService(
        Class.forName("sa.raldano.pushservice.service.FirebasePushMessagingService").asSubclass(FirebaseMessagingService::class.java)).create().get()

    @Test
    fun socketPushReachesTheAppAckedAndStopsOnRequest() {
        chatOpen()
        val client = server.io.clients().single { it.pkid == pkid.toString() }
        // The socket handshake carries the server's session id and the version code 34.
        assertEquals(server.user(pkid)!!["sessionId"].asString, client.query["sessionId"])
        assertEquals("34", client.query["versionCode"])
        order()
        val push = lastPush(pkid)
        // An order placed while the socket is connected arrives over it, is stored in the database
        // and is acked back to the server.
        assertTrue(until { getOrderPushFromDB()?.pushId == push["pushId"].asString })
        assertTrue(until { push["acked"]?.asBoolean == true })
        val secrets = listOf(client.query["sessionId"]!!, push["pushId"].asString) // the push SDK's log switch is off
        assertTrue(ShadowLog.getLogs().none { l -> secrets.any { l.msg.contains(it) } })
        SocketManager.disconnect() // what the chat screen does as it closes: the service stops 5 s later
        // Once the service has stopped, no reconnect alarm is left.
        assertTrue(until { shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty() })
    }

    @Test
    fun socketReconnectsOnConnectivityAndAlarmUntilLogoutClearsIt() {
        chatOpen()
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        // One repeating alarm every 300000 ms, which is five minutes, backs up reconnecting.
        assertEquals(300_000L, alarm.interval)
        server.dropSocket(pkid)
        assertTrue(until { !server.socketConnected(pkid) })
        // The connectivity broadcast alone brings the dropped socket back; the alarm path is
        // tested next.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        assertTrue(until { server.socketConnected(pkid) })
        server.dropSocket(pkid)
        assertTrue(until { !server.socketConnected(pkid) })
        alarm.operation!!.send()
        assertTrue(until { server.socketConnected(pkid) })
        SocketManager.clearData() // what logout does
        assertTrue(until { !server.socketConnected(pkid) })
        // Logout empties the SDK's push_service preferences, so the alarm fired afterwards leaves
        // the socket down even after 2 s.
        assertTrue(app.getSharedPreferences("push_service", Context.MODE_PRIVATE).all.isEmpty())
        alarm.operation!!.send(); run(2000)
        assertFalse(server.socketConnected(pkid))
    }

    @Test
    fun fcmAndOneSignalMessagesTokenAndOneSignalIdReachTheApp() {
        mobile = newPhone()
        signInWithStore(mobile)
        // With the stored id removed, the check below shows that starting Home sends the id from
        // local preferences again.
        server.user(pkid)!!.remove("oneSignalId")
        Host.start(Intent(app, HomeActivity::class.java))
        val oneSignalId = app.getSharedPreferences("onesignal", Context.MODE_PRIVATE).getString("user_id", null)
        assertTrue(until { server.user(pkid)!!["oneSignalId"]?.asString == oneSignalId })
        // A new FCM token reaches the server as deviceId.
        firebase().onNewToken("fcm-token-1")
        assertTrue(until { server.user(pkid)!!["deviceId"]?.asString == "fcm-token-1" })
        // Each push is delivered once as plain FCM data and once wrapped for OneSignal, and both
        // forms must be stored.
        for (wrapped in listOf(false, true)) {
            server.foodReady(order())
            fcm(lastPush(pkid), oneSignal = wrapped)
            assertEquals(lastPush(pkid)["pushId"].asString, getOrderPushFromDB()?.pushId)
        }
    }

    @Test
    fun payloadsWithoutAPushAreDropped() {
        mobile = newPhone()
        signInWithStore(mobile)
        server.foodReady(order()); fcm(lastPush(pkid))
        val kept = getOrderPushFromDB()?.pushId
        // Invalid JSON, a custom payload with no push in it, and an unknown type are each ignored,
        // so the push stored earlier stays.
        for (data in listOf(mapOf("custom" to "not json"), mapOf("custom" to "{\"i\":\"x\"}"), mapOf("type" to "unknown", "orderid" to "x", "pushId" to "p"))) {
            firebase().onMessageReceived(RemoteMessage(data)); run(300)
            assertEquals(kept, getOrderPushFromDB()?.pushId)
        }
    }

    @Test
    fun configNeedsEveryValue() {
        // A builder with every value set; each bad case below blanks one of them.
        fun b() = Config.Builder().setPkid("7").setSessionId("s").setUserType(UserType.MERCHANT).setBuildType(BuildType.getBuildType("https://dev.pushhost.example/"))
            .setMobileNumber("5").setVersionName("2.1.34").setVersionCode(34).setAppCode(AppCode.ANDROID_MERCHANT)
        assertEquals("https://dev.pushhost.example/", b().build().baseUrl)
        // Without the trailing slash, the url is treated as LIVE.
        assertEquals(BuildType.LIVE, BuildType.getBuildType("https://dev.pushhost.example"))
        for (bad in listOf<Config.Builder.() -> Unit>({ setPkid("") }, { setSessionId("") }, { setMobileNumber("") }, { setVersionCode(0) }))
            assertThrows(IllegalArgumentException::class.java) { b().apply(bad).build() }
        // A blank version name fails with IllegalStateException, not IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { b().setVersionName("").build() }
    }

    @Test
    fun withLoggingOnPushesAndSocketErrorsGoToSlack() {
        // Server flag that turns on the SDK's log posting; the finally block turns it off again so
        // later tests run without it.
        server.socketLog = true
        try {
            chatOpen()
            order()
            val push = lastPush(pkid)
            // A socket push is posted to Slack with its pushId and the SOCKET tag.
            assertTrue(until { server.slackPosts.any { it.contains(push["pushId"].asString) && it.contains("SOCKET") } })
            // An error event with code 4031 sent to this client must show up in a Slack post.
            server.io.emit(server.io.clients().single { it.pkid == pkid.toString() }, "error", SocketIo.prim(4031))
            assertTrue(until { server.slackPosts.any { it.contains("Error Code: 4031") } })
            // A push that arrives through FCM is posted with its pushId and the FCM tag.
            fcm(StandInServer.obj("type" to "foodready", "alert" to "Order is ready", "pushId" to "fcm-slack-1"))
            assertTrue(until { server.slackPosts.any { it.contains("fcm-slack-1") && it.contains("FCM") } })
        } finally {
            server.socketLog = false
        }
    }
}
