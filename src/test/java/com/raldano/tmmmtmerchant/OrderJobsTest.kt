/*
 * Drives the order side of the merchant app: each test seeds a merchant and store on `server`,
 * signs in to Home, then feeds the app server events before checking screens, notifications, local
 * DB rows and the server's order records. Events reach the app either as pushes handed to
 * fcm(lastPush(pkid)) or through a pull to refresh. home sets `mobile`, and `store` and `pkid` are
 * recomputed from it on each read, so home must run before either is used. Orders are moved to
 * accepted by writing orderStatus CONF and productStatus ACC straight into the server's order
 * object. orderLoads counts the app's order requests to prove a reload happened exactly once.
 */
package com.raldano.tmmmtmerchant

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.support.v7.widget.SwitchCompat
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.google.android.gms.maps.SupportMapFragment
import com.raldano.tmmmtmerchant.activity.ChatActivity
import com.raldano.tmmmtmerchant.activity.OrderHistoryDetailActivity
import com.raldano.tmmmtmerchant.activity.StartActivity
import com.raldano.tmmmtmerchant.activity.TrackingActivity
import com.raldano.tmmmtmerchant.db.getBadgeFromDB
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import standin.server.StandInServer
import android.app.AlertDialog
import android.support.v4.app.FragmentActivity
import standin.host.Host
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView
import com.raldano.tmmmtmerchant.util.formatDecimal
import org.robolectric.Robolectric
import java.time.Duration

class OrderJobsTest : AppTest() {
    /**
     * Empty until home runs; store and pkid are getters, so they follow each new value.
     */
    private var mobile = ""
    private val store get() = "s$mobile"
    private val pkid get() = pkidOf(mobile)

    /** A merchant with a store, who first has [before] happen on the server, signs in; returns Home. */
    private fun home(before: () -> Unit = {}): Activity {
        // before runs after the store exists but before sign-in, so whatever it creates is already
        // on the server when Home first loads.
        mobile = newPhone(); server.addStore(server.addMerchant("966", mobile, "Test Merchant"), store, "Test Store"); before(); return signIn(mobile)
    }
    /** How often the app has asked for this merchant's new orders. */
    private fun orderLoads() = synchronized(server) { server.requests.count { it.startsWith("GET ") && "/api/v3/orders?page" in it && "merchantPkid=$pkid&" in it } }
    /**
     * Each call adds a new Burger product at 20.0 and places an order of qty of it, returning the
     * order id.
     */
    private fun order(qty: Int = 2) = server.placeOrder(store, listOf(StandInServer.Item(server.addProduct(store, "Burger", 20.0), qty)))
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Returns null instead of throwing when the row has no such view.
     */
    private fun Activity.rowText(list: Int, id: Int) = (inRow(list, id) as TextView?)?.text?.toString()
    private fun notifications() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications

    /** The user drags the list down past the threshold and lets go. */
    private fun pull(v: View) {
        var t = 0L
        // t++ gives each event a later time than the one before; every event is at x 100, moving
        // from y 10 down to 500.
        fun e(action: Int, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, t++, action, 100f, y, 0))
        e(MotionEvent.ACTION_DOWN, 10f); e(MotionEvent.ACTION_MOVE, 200f); e(MotionEvent.ACTION_MOVE, 500f); e(MotionEvent.ACTION_UP, 500f)
        run(300)
    }

    @Test
    fun customerOrderIsAcceptedTrackedFinishedAndFoundInHistory() {
        val home = home()
        val id = order()
        server.assignCaptain(id)
        // The latest push for this merchant is handed to fcm; after it the order must show on Home
        // and a notification must be posted.
        fcm(lastPush(pkid))
        assertTrue(until { home.rowText(R.id.uiRvOrders, R.id.uiTvNewOrderOrderId) == id })
        assertTrue(notifications().isNotEmpty())
        // Accepting sets CONF on the server and swaps the new-order row for one with a tracking
        // icon.
        home.inRow(R.id.uiRvOrders, R.id.uiBtnNewOrderAccept)!!.performClick()
        assertTrue(until { home.inRow(R.id.uiRvOrders, R.id.uiIvOrderDetailTracking) != null })
        assertEquals("CONF", server.order(id)!!["orderStatus"].asString)
        home.inRow(R.id.uiRvOrders, R.id.uiIvOrderDetailTracking)!!.performClick()
        val tracking = next()
        assertEquals(TrackingActivity::class.java, tracking.javaClass)
        // Ending the order and delivering its push makes it appear under the history's first tab.
        server.endOrder(id)
        fcm(lastPush(pkid))
        home.click(R.id.navigation_orders)
        home.findViewById<com.raldano.arrowtab.ArrowTab>(R.id.uiArrowTabTop).getChildAt(0).performClick()
        assertTrue(until { home.rowText(R.id.uiRvHistory, R.id.uiTvHistoryOrderId) == id })
        home.rows(R.id.uiRvHistory)[0].performClick()
        val detail = next()
        assertEquals(OrderHistoryDetailActivity::class.java, detail.javaClass)
        assertEquals(id, text(detail, R.id.uiTvDetailOrderHistory))
    }

    @Test
    fun homeTabsAndOrderPushSwitchBackToNewOrders() {
        val home = home()
        // On the products tab the orders list is not in the view tree.
        home.click(R.id.navigation_products)
        assertNull(home.findViewById<View>(R.id.uiRvOrders))
        // A food-ready push received on another tab brings Home back with its orders list.
        server.foodReady(order())
        fcm(lastPush(pkid))
        assertTrue(until { home.findViewById<View>(R.id.uiRvOrders) != null })
        // the home tab is checked with it, so the tab left before is a tap away
        assertEquals(R.id.navigation_home, home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        home.click(R.id.navigation_products)
        assertNull(home.findViewById<View>(R.id.uiRvOrders))
        // Visiting every other tab and ending on Home brings the list back.
        for (tab in listOf(R.id.navigation_orders, R.id.navigation_collection, R.id.navigation_account, R.id.navigation_home)) home.click(tab)
        assertTrue(home.findViewById<View>(R.id.uiRvOrders) != null)
    }

    @Test
    fun homeWithoutStoreGoesToWelcome() {
        // This merchant has no store, so starting Home leads to StartActivity.
        val m = newPhone()
        server.addMerchant("966", m, "No Store")
        signIn(m)
        Host.start(Intent(RuntimeEnvironment.getApplication(), com.raldano.tmmmtmerchant.activity.HomeActivity::class.java))
        assertEquals(StartActivity::class.java, next().javaClass)
    }

    @Test
    fun rejectAfterConfirmationRefreshAndOnlineSwitch() {
        val home = home()
        // Nothing has been received yet, so the total shows 0.
        assertEquals("0", text(home, R.id.uiTvProfileTotalReceiveOrders))
        val first = order()
        // No push is sent for this order; the pull to refresh is what loads it.
        pull(home.findViewById(R.id.mPullToRefreshView))
        assertTrue(until { home.rowText(R.id.uiRvOrders, R.id.uiTvNewOrderOrderId) == first })
        home.inRow(R.id.uiRvOrders, R.id.uiBtnNewOrderCancel)!!.performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The negative button leaves the row in place while the server records DACC, so the same
        // cancel button can be tapped again.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); run(300)
        assertEquals("DACC", server.order(first)!!["orderStatus"].asString)
        home.inRow(R.id.uiRvOrders, R.id.uiBtnNewOrderCancel)!!.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The positive button confirms the rejection: the row goes and productStatus becomes REJ.
        assertTrue(until { home.rows(R.id.uiRvOrders).isEmpty() })
        assertEquals("REJ", server.order(first)!!["productStatus"].asString)
        // The switch must set OFF both on the server and in the local profile, and the label must
        // read offline.
        home.findViewById<SwitchCompat>(R.id.uiSwitchStatus).performClick()
        assertTrue(until { server.user(pkid)!!["status"].asString == "OFF" && getUserProfileFromDB()?.status == "OFF" })
        assertEquals(home.getString(R.string.offline), text(home, R.id.uiTvStatus))
        // back online, leaving the screen before the answer: the new status is still kept
        home.findViewById<SwitchCompat>(R.id.uiSwitchStatus).performClick()
        // executePendingTransactions applies the tab switch at once, so the screen is gone before
        // the ON answer comes back.
        home.findViewById<View>(R.id.navigation_products).performClick(); (home as FragmentActivity).supportFragmentManager.executePendingTransactions()
        // The extra 500 ms lets that answer be handled after the screen has left; the local
        // profile must still end up ON.
        assertTrue(until { server.user(pkid)!!["status"].asString == "ON" }); run(500)
        assertEquals("ON", getUserProfileFromDB()?.status)
    }

    @Test
    fun newAndAcceptedOrdersAreListedAndCountdownExpiresNewOnes() {
        val home = home()
        // Both get captains; picked is also picked up below, so it drops out of the list.
        val accepted = order(); val picked = order()
        for (o in listOf(accepted, picked)) server.assignCaptain(o)
        // Only fresh is placed with a 3-second timer; 120 is set again for any later order.
        server.orderTimerSeconds = 3
        val fresh = order()
        server.orderTimerSeconds = 120
        // accepted (as the app's accept does) and one picked up by its captain
        for (o in listOf(accepted, picked)) server.order(o)!!.apply { addProperty("orderStatus", "CONF"); addProperty("productStatus", "ACC") }
        server.captainPickedUp(picked)
        pull(home.findViewById(R.id.mPullToRefreshView))
        // Two rows: fresh as a new order with its countdown, and accepted as a confirmed one.
        assertTrue(until { home.rows(R.id.uiRvOrders).size == 2 })
        assertEquals(fresh, home.rowText(R.id.uiRvOrders, R.id.uiTvNewOrderOrderId))
        assertEquals(accepted, home.rowText(R.id.uiRvOrders, R.id.uiTvOrderId))
        // A 3-second timer's text starts with "0 : 0".
        assertTrue(home.rowText(R.id.uiRvOrders, R.id.uiTvTimerUpdate)!!.startsWith("0 : 0"))
        // When the countdown ends the row goes and the server marks the order EXP.
        assertTrue(until(8000) { home.rows(R.id.uiRvOrders).size == 1 })
        assertEquals("EXP", server.order(fresh)!!["productStatus"].asString)
    }

    @Test
    fun orderDetailsShowCostsAndItemsInTheChosenLanguage() {
        val home = home()
        // Three burgers at 20.0 make a purchase cost of 60.0.
        val id = server.placeOrder(store, listOf(StandInServer.Item(server.addProduct(store, "Burger", 20.0), 3, note = "no onions")))
        pull(home.findViewById(R.id.mPullToRefreshView))
        assertTrue(until { home.rows(R.id.uiRvOrders).isNotEmpty() })
        home.inRow(R.id.uiRvOrders, R.id.uiBtnNewOrderAccept)!!.performClick()
        assertTrue(until { home.inRow(R.id.uiRvOrders, R.id.uiIvOrderDetail) != null })
        // The same details are checked after each language change; only the item name differs.
        for ((language, name) in listOf(Language.English to "Burger", Language.ARABIC to "Burger ع")) {
            com.raldano.tmmmtmerchant.manager.PreferenceManager(home).changeLanguage(language)
            home.inRow(R.id.uiRvOrders, R.id.uiIvOrderDetail)!!.performClick()
            val detail = next()
            assertEquals(id, text(detail, R.id.uiTvDetailOrderHistory))
            // The total, 70.00, is 10 more than the 3 × 20 purchase cost.
            assertEquals("70.00", text(detail, R.id.uiTvDetailTotalCost))
            assertEquals("SR 60.0", text(detail, R.id.uiTvDetailPurchaseCost))
            assertTrue(text(detail, R.id.uiTvDetailDate).isNotEmpty())
            assertTrue(until { detail.rows(R.id.uiRvOrderItems).isNotEmpty() })
            assertEquals(name, detail.rowText(R.id.uiRvOrderItems, R.id.uiTvItemName))
            assertEquals("x3", detail.rowText(R.id.uiRvOrderItems, R.id.uiTvItemQuantity))
            assertTrue(detail.rowText(R.id.uiRvOrderItems, R.id.uiTvProductNote)!!.endsWith("no onions"))
        }
    }

    @Test
    fun trackingShowsMarkersDialsAndOpensChats() {
        val home = home()
        // a customer over 40 km away: more than an hour on the way
        val id = server.placeOrder(store, listOf(StandInServer.Item(server.addProduct(store, "Burger", 20.0), 2)), toLat = 25.1)
        server.assignCaptain(id, mobile = "500000077")
        server.order(id)!!.apply { addProperty("orderStatus", "CONF"); addProperty("productStatus", "ACC") }
        pull(home.findViewById(R.id.mPullToRefreshView))
        assertTrue(until { home.inRow(R.id.uiRvOrders, R.id.uiIvOrderDetailTracking) != null })
        home.inRow(R.id.uiRvOrders, R.id.uiIvOrderDetailTracking)!!.performClick()
        val tracking = next()
        // The markers are read inside getMapAsync, whose callback may come later, so the titles
        // are polled with until.
        val map = (tracking as FragmentActivity).supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        var titles = listOf<String?>()
        map.getMapAsync { titles = it.markers.map { m -> m.title } }
        assertTrue(until { titles.size == 3 })
        assertEquals(listOf("Captain", "Pickup Location", "Dropoff Location"), titles)
        assertTrue(text(tracking, R.id.uiTvTrackingDistance).isNotEmpty())
        // The expected duration is the order's duration divided by 60, formatted, with the min
        // string appended.
        assertEquals((server.order(id)!!["duration"].asDouble / 60).formatDecimal() + tracking.getString(R.string.min), text(tracking, R.id.uiTvTrackingDuration))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE)
        tracking.click(R.id.uiIvTrackingCallDriver)
        // Calling the driver dials the captain's mobile 500000077 with +966 in front.
        assertEquals("tel:+966500000077", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.dataString)
        tracking.click(R.id.uiIvTrackingChatCaptain)
        val chat = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals("300", chat.getStringExtra("key.user"))
        // without the permission the call waits for it, and the screen is recreated before the answer
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.CALL_PHONE)
        tracking.click(R.id.uiIvTrackingCallUser)
        // The saved state goes into a new TrackingActivity built from the same intent, and the
        // permission result is delivered to that new instance, not to tracking.
        val state = Bundle().also { android.app.Instrumentation().callActivityOnSaveInstanceState(tracking, it) }
        val again = Robolectric.buildActivity(TrackingActivity::class.java, tracking.intent).setup(state).get()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE)
        again.onRequestPermissionsResult(5801, arrayOf(android.Manifest.permission.CALL_PHONE), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Reads started activities until the first ACTION_CALL one; first throws if none was
        // started.
        assertEquals("tel:+966500000001", generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.first { it.action == Intent.ACTION_CALL }.dataString)
    }

    @Test
    fun newOrdersAndHistoryLoadPageAfterPageOnScroll() {
        lateinit var cancelled: List<String>
        // 41 new orders, 11 finished and 12 cancelled, all on the server before sign-in.
        val home = home { repeat(41) { order() }; repeat(11) { server.endOrder(order()) }; cancelled = List(12) { order().also { server.cancelOrder(it) } } }
        // New orders come 20 to a page: 20 at first, 40 after one scroll to the end, 41 after the
        // second.
        for (count in listOf(20, 40, 41)) {
            assertTrue("$count new orders", until { home.findViewById<RecyclerView>(R.id.uiRvOrders).adapter!!.itemCount == count })
            home.findViewById<RecyclerView>(R.id.uiRvOrders).scrollBy(0, 100_000); run(300)
        }
        home.click(R.id.navigation_orders)
        val list = home.findViewById<RecyclerView>(R.id.uiRvHistory)
        // rows and whether the last is the loading footer: finished to their last page, then cancelled from their start
        fun shown() = list.adapter!!.let { it.itemCount to (it.getItemViewType(it.itemCount - 1) == 2) }
        // Each tab first shows 11 items, ten orders plus the footer; after a scroll it shows all
        // 11 finished or 12 cancelled orders with no footer.
        for ((tab, count) in listOf(0 to 11, 1 to 12)) {
            home.findViewById<com.raldano.arrowtab.ArrowTab>(R.id.uiArrowTabTop).getChildAt(tab).performClick()
            assertTrue(until { shown() == 11 to true })
            list.scrollBy(0, 100_000)
            assertTrue("tab $tab", until { shown() == count to false })
        }
    }

    @Test
    fun badgeChangesAndCountdownsReloadTheOrdersOnce() {
        var chatty = ""
        val home = home { chatty = order(); server.assignCaptain(chatty); server.order(chatty)!!.apply { addProperty("orderStatus", "CONF"); addProperty("productStatus", "ACC") }; order() }
        assertTrue(until { home.rows(R.id.uiRvOrders).size == 2 })
        // the screen is left and shown again twice
        repeat(2) { android.app.Instrumentation().run { callActivityOnPause(home); callActivityOnResume(home) }; run(300) }
        val before = orderLoads()
        server.customerWrites(chatty, "hi"); fcm(lastPush(pkid)); run(1000)
        assertEquals(1, orderLoads() - before)
        // the new order's countdown, started on each binding of its row, ends in one reload
        val atEnd = orderLoads()
        // Moves the server clock and the main looper 130 s on so the new order's countdown runs
        // out; the finally takes the 130 s off clockOffsetMs again even if idling throws.
        server.advanceTime(130_000)
        try { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(130)); run(1000) } finally { server.clockOffsetMs -= 130_000 }
        assertEquals(1, orderLoads() - atEnd)
        // Only the expired new order leaves, so the accepted one remains.
        assertEquals(1, home.rows(R.id.uiRvOrders).size)
    }
    @Test
    fun eachPushTypeHasItsEffect() {
        val home = home()
        val id = order()
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Each pair sends one server event together with the push type it must produce.
        for ((send, type) in listOf<Pair<() -> Unit, String>>({ server.foodReady(id) } to "foodready", { server.captainPickedUp(id) } to "truck_loaded",
                { server.endOrder(id) } to "orderended", { server.cancelOrder(order()) } to "order_cancelled", { server.expireOrder(order()) } to "order_expired")) {
            send(); val push = lastPush(pkid)
            assertEquals(type, push["type"].asString)
            fcm(push)
            // Each push's id is stored locally and its alert becomes the text of the only
            // notification, so each new push leaves exactly one notification showing.
            assertEquals(push["pushId"].asString, com.raldano.tmmmtmerchant.db.getOrderPushFromDB()?.pushId)
            assertEquals(push["alert"].asString, shadowOf(notifications().single()).contentText)
            // the notification opens the router, which opens Home
            assertEquals("com.raldano.tmmmtmerchant.activity.RouterActivity", shadowOf(notifications().single().contentIntent).savedIntent.component!!.className)
        }
        // Clears notifications so the check below can show the offline push posts none.
        nm.cancelAll()
        server.goOffline(pkid); fcm(lastPush(pkid))
        assertEquals("offline", com.raldano.tmmmtmerchant.db.getOrderPushFromDB()?.type)
        assertTrue(notifications().isEmpty())
        // A support message opens the chat support dialog and raises the support badge count to 1.
        server.supportWrites(pkid, "Hello from support"); fcm(lastPush(pkid))
        assertEquals("com.raldano.tmmmtmerchant.dialog.ChatSupportDialogActivity", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
        assertEquals(1, getBadgeFromDB()!!.supportCount)
        // A forced logout clears the local profile and opens the sign-in screen.
        server.forceLogout(pkid); fcm(lastPush(pkid))
        assertNull(getUserProfileFromDB())
        assertEquals("com.raldano.tmmmtmerchant.activity.AuthenticationActivity", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test
    fun chatBadgesCountPerOrderAndSender() {
        val home = home()
        val a = order(); val b = order()
        for (o in listOf(a, b)) { server.assignCaptain(o); server.order(o)!!.apply { addProperty("orderStatus", "CONF"); addProperty("productStatus", "ACC") } }
        // Order a gets two customer messages and one captain message; b gets one customer message,
        // sent last.
        for (send in listOf({ server.customerWrites(a, "one") }, { server.customerWrites(a, "two") }, { server.captainWrites(a, "on my way") }, { server.customerWrites(b, "hi") })) {
            send(); fcm(lastPush(pkid))
        }
        // Only one notification remains, showing the last message with its sender prefix.
        assertEquals("Customer: hi", shadowOf(notifications().single()).contentText)
        // Switching tabs reloads Home so the rows show the new badge counts.
        home.click(R.id.navigation_orders); home.click(R.id.navigation_home)
        assertTrue(until { home.rows(R.id.uiRvOrders).size == 2 })
        val rowA = home.rows(R.id.uiRvOrders).first { (it.findViewById<TextView>(R.id.uiTvOrderId)).text == a }
        assertEquals("2", rowA.findViewById<TextView>(R.id.uiTvUserNewOrderBadgeCount).text.toString())
        assertEquals("1", rowA.findViewById<TextView>(R.id.uiTvCaptainNewOrderBadgeCount).text.toString())
        rowA.findViewById<View>(R.id.uiIvOrderDetailTracking).performClick()
        val tracking = next()
        // The tracking screen for a shows the same two counts.
        assertEquals("2", text(tracking, R.id.uiTvUserOrderBadgeCount))
        assertEquals("1", text(tracking, R.id.uiTvCaptainOrderBadgeCount))
    }

    @Test
    fun promotionBannersShowOneAfterAnotherOnce() {
        val home = home()
        // Two promotions for this merchant; their last two pushes are handed to fcm in order.
        server.promote("Sale", "Half price today", pkid = pkid)
        server.promote("News", "New menu", pkid = pkid)
        for (p in server.pushesFor(pkid).takeLast(2)) fcm(p["push"].asJsonObject)
        // The second banner shows only after the first is dismissed.
        for (title in listOf("Sale", "News")) {
            assertTrue(title, until { banner(home)?.findViewById<TextView>(R.id.uiTvTitle)?.text == title })
            banner(home)!!.findViewById<View>(R.id.uiBtnPositive).performClick(); run(300)
        }
        assertNull(banner(home))
        // A new Home shows no banner, so each promotion is shown once.
        Host.start(Intent(home, com.raldano.tmmmtmerchant.activity.HomeActivity::class.java)).let { again -> run(500); assertNull(banner(again)) }
    }

    /**
     * Returns the first added BottomDialogFragment that is not being removed, so a banner that is
     * being dismissed does not count; null when there is none.
     */
    private fun banner(a: Activity) = (a as FragmentActivity).supportFragmentManager.fragments
        .filterIsInstance<com.raldano.tmmmtmerchant.beautify.BottomDialogFragment>().firstOrNull { it.isAdded && !it.isRemoving }?.view
}
