package com.raldano.tmmmtmerchant

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.SwitchCompat
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TimePicker
import com.crashlytics.android.Crashlytics
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.raldano.tmmmtmerchant.activity.AuthenticationActivity
import com.raldano.tmmmtmerchant.activity.HomeActivity
import com.raldano.tmmmtmerchant.activity.OtherOptionsActivity
import com.raldano.tmmmtmerchant.activity.SetTimingActivity
import com.raldano.tmmmtmerchant.activity.StoreIdentityActivity
import com.raldano.tmmmtmerchant.db.getStoreProfileFromDB
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import standin.host.Host

class AccountJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Robolectric's nextStartedActivity removes the intent it returns; when nothing was started
     * the null fails here.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /** From the launcher to the Account tab; returns Home. */
    private fun account(mobile: String = newPhone()): Activity = signInWithStore(mobile).also { it.click(R.id.navigation_account) }

    /** Store settings from the Account tab of [home], once the store profile is stored; then [id] there; returns the screen it opens. */
    private fun fromSettings(home: Activity, mobile: String, id: Int): Activity {
        home.click(R.id.UiTvStoreSettings)
        val settings = next()
        // check throws IllegalStateException if the store profile never arrives, so the click on
        // the settings entry runs only once the screen has its data.
        check(until { getStoreProfileFromDB()?.id == "s$mobile" })
        settings.click(id)
        return next()
    }

    /**
     * Reads from the latest dialog only, so a dialog opened later hides earlier ones.
     */
    private fun dialogView(id: Int): View = ShadowDialog.getLatestDialog().findViewById(id)

    private fun editProfile(home: Activity, name: String, email: String) {
        home.click(R.id.uiTvEdit)
        (dialogView(R.id.uiEtUserName) as EditText).setText(name)
        (dialogView(R.id.uiEtEmail) as EditText).setText(email)
        // The update button sits in the dialog, not the activity, so it is clicked directly on the
        // view.
        dialogView(R.id.uiTvUpdate).performClick()
        run(100)
    }

    @Test
    fun accountShowsProfileEditsItAndLinksOut() {
        val mobile = newPhone()
        val home = account(mobile)
        assertEquals("Test Merchant", home.textOf(R.id.uiMerchantName))
        assertEquals(mobile, home.textOf(R.id.uiMerchantMobileNumber))
        assertTrue(home.textOf(R.id.uiTvVersion).contains("34"))
        editProfile(home, "New Name", "new@merchant.example")
        // A lambda, so each call re-reads the server's current record.
        val user = { server.userByMobile(mobile)!! }
        // The email is first checked against JSON null, since asString on JsonNull throws.
        assertTrue(until { user()["email"]?.takeIf { !it.isJsonNull }?.asString == "new@merchant.example" })
        assertEquals("New Name", user()["name"].asString)
        assertTrue(until { getUserProfileFromDB()?.email == "new@merchant.example" })
        assertEquals("New Name", getUserProfileFromDB()?.name)
        assertEquals("New Name", home.textOf(R.id.uiMerchantName))

        home.click(R.id.UiTvShareApp)
        assertEquals(Intent.ACTION_CHOOSER, started().action)
        home.click(R.id.UiIvWeb); assertEquals("https://examplestore.example", started().dataString)
        home.click(R.id.UiIvInstagram); assertEquals("https://www.instagram.com/examplestore", started().dataString)
        home.click(R.id.UiIvTwitter); assertEquals("https://twitter.com/examplestore", started().dataString)
        // Granted before the click so the screen starts ACTION_CALL rather than asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE)
        home.click(R.id.UiTvSupportMobileNumber)
        started().let { assertEquals(Intent.ACTION_CALL, it.action); assertEquals("tel:" + home.getString(R.string.call_menu_help_no), it.dataString) }
        // Each click pops one intent; only the class name after the last dot is compared, as
        // shortClassName may carry a package prefix.
        for ((id, screen) in listOf(R.id.UiTvOtherOption to "OtherOptionsActivity", R.id.UiTvPriceCard to "PriceCardActivity",
                R.id.UiTvAddDocuments to "UploadMissingDocumentsActivity", R.id.UiTvPayCommision to "PayComissionActivity",
                R.id.UiTvStoreSettings to "StoreSettingActivity", R.id.UiTvCustomerSupport to "ChatSupportActivity")) {
            home.click(id)
            assertEquals(screen, started().component!!.shortClassName.substringAfterLast('.'))
        }
        server.login(pkidOf(mobile)) // the session ends elsewhere
        synchronized(server) { // and an edit's answer comes after the Account tab was left
            editProfile(home, "Late Name", "late@merchant.example")
            leaveAccountTab(home)
        }
        // The session-expired dialog must appear even though the tab that made the request is
        // gone.
        assertTrue(until { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == home.getString(R.string.msg_session_expired_login_again) })
    }

    private fun leaveAccountTab(home: Activity) {
        // Setting selectedItemId runs the same selection as a tap, replacing the Account tab.
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_orders
        run(1000)
    }

    @Test
    fun logoutAfterConfirmationClearsSessionAndOpensSignIn() {
        val mobile = newPhone()
        val home = account(mobile)
        val push = app.getSharedPreferences("push_service", 0)
        // The push preferences hold data before logout, so their emptiness afterwards shows logout
        // cleared them.
        assertFalse(push.all.isEmpty())
        home.click(R.id.uiTvLogout)
        synchronized(server) { // the answer comes after the Account tab was replaced (as a new order's push does)
            dialogButton(true)
            leaveAccountTab(home)
        }
        assertEquals(AuthenticationActivity::class.java, next().javaClass)
        // The server's session is ended as well as the local one.
        assertTrue(server.userByMobile(mobile)!!["sessionId"].isJsonNull)
        assertNull(getUserProfileFromDB())
        assertTrue(push.all.isEmpty())
    }

    @Test
    fun profileEditRefusesEmptyNameAndBadEmail() {
        val mobile = newPhone()
        val home = account(mobile)
        // Each case names the field that should carry the error: empty name, empty email, an email
        // without @, and one without a dot after it.
        for ((name, email, field) in listOf(Triple("", "a@b.example", R.id.uiEtUserName), Triple("N", "", R.id.uiEtEmail),
                Triple("N", "not-an-email", R.id.uiEtEmail), Triple("N", "a@b", R.id.uiEtEmail))) {
            editProfile(home, name, email)
            // A refused edit keeps the dialog open rather than sending anything.
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
            assertTrue((dialogView(field) as EditText).error != null)
            // Dismissed before the next case so getLatestDialog finds the fresh one.
            ShadowDialog.getLatestDialog().dismiss()
        }
        home.click(R.id.uiTvEdit)
        home.recreate() // the system recreates the screen; the restored dialog has no one to report an edit to
        run(500)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing && it.findViewById<View>(R.id.uiEtUserName) != null })
        run(500)
        // The abandoned edit never reached the server.
        assertEquals("Test Merchant", server.userByMobile(mobile)!!["name"].asString)
    }

    @Test
    fun otherOptionsSavesNotificationSwitchesAndRates() {
        val mobile = newPhone()
        account(mobile).click(R.id.UiTvOtherOption)
        val o = next()
        assertEquals(OtherOptionsActivity::class.java, o.javaClass)
        val sms = o.findViewById<SwitchCompat>(R.id.swSmsNotification)
        val email = o.findViewById<SwitchCompat>(R.id.swEmailNotification)
        assertTrue(sms.isChecked); assertFalse(email.isChecked)
        sms.performClick()
        // Each switch sends its own update as soon as it is flipped.
        assertTrue(until { !server.userByMobile(mobile)!!["notifySms"].asBoolean })
        email.performClick()
        assertTrue(until { server.userByMobile(mobile)!!["notifyEmail"].asBoolean })
        // The email update did not reset the SMS choice made just before.
        assertFalse(server.userByMobile(mobile)!!["notifySms"].asBoolean)
        assertTrue(until { getUserProfileFromDB()?.notifyEmail == true })
        assertEquals(false, getUserProfileFromDB()?.notifySms)
        o.click(R.id.uiRateApp)
        assertTrue(started().dataString!!.startsWith("https://play.google.com/store/apps/details?id=com.raldano.tmmmtmerchant"))
    }

    @Test
    fun languageSwitchRestartsInArabicAndNamesFollow() {
        val mobile = newPhone()
        account(mobile).click(R.id.UiTvOtherOption)
        val o = next()
        // Child 1 of the language tab row is the Arabic choice.
        o.findViewById<ViewGroup>(R.id.uiLanguageTab).getChildAt(1).performClick()
        dialogButton(false) // declined: stays English
        o.findViewById<ViewGroup>(R.id.uiLanguageTab).getChildAt(1).performClick()
        dialogButton(true)
        next() // the splash screen
        val home = next()
        assertEquals(HomeActivity::class.java, home.javaClass)
        // Both the locale and the layout direction must change, not just the strings.
        assertEquals("ar", home.resources.configuration.locales[0].language)
        assertEquals(View.LAYOUT_DIRECTION_RTL, home.resources.configuration.layoutDirection)
        assertEquals(View.LAYOUT_DIRECTION_RTL, home.window.decorView.layoutDirection) // the screen is mirrored
        assertEquals("الحساب", home.findViewById<android.support.design.widget.BottomNavigationView>(R.id.navigation).menu.findItem(R.id.navigation_account).title)
        home.click(R.id.navigation_account)
        assertEquals("تسجيل الخروج", home.textOf(R.id.uiTvLogout))
        home.click(R.id.UiTvStoreSettings)
        val settings = next()
        check(until { getStoreProfileFromDB()?.id == "s$mobile" })
        settings.click(R.id.uiStoreCategory)
        val categories = next()
        assertTrue(until { categories.rows(R.id.uiRvCategories).size == 3 })
        assertEquals("مطاعم", categories.rows(R.id.uiRvCategories)[0].textOf(R.id.uiTvCategories))
        settings.click(R.id.uiTvWalletTranscation)
        // Credited before next() brings up the wallet screen, so its first load already holds a
        // transaction.
        server.walletCredit(pkidOf(mobile), 5.0)
        val wallet = next()
        assertTrue(until { wallet.rows(R.id.uiRvRecentTransactions).isNotEmpty() })
        assertEquals("شحن المحفظة", wallet.rows(R.id.uiRvRecentTransactions)[0].textOf(R.id.uiTvTitle))
    }

    @Test
    fun priceCardShowsServerValues() {
        account().click(R.id.UiTvPriceCard)
        val p = next()
        // The minimum cost shows as a whole number while the other costs show as decimal text.
        assertTrue(until { p.textOf(R.id.uiTvMinimumCost) == "15" })
        assertEquals("10.0", p.textOf(R.id.uiTvStartingCost))
        assertEquals("1.5", p.textOf(R.id.uiTvMovingPerKM))
        assertEquals("0.5", p.textOf(R.id.uiTvWaitingPerMinutes))
    }

    @Test
    fun storeSettingsShowsLinkBalanceAndEntries() {
        val mobile = newPhone()
        // Merchant, store and balance are set up on the server directly, so plain signIn is used
        // here.
        val pkid = server.addMerchant("966", mobile, "Test Merchant")
        server.addStore(pkid, "s$mobile", "Test Store")
        server.walletCredit(pkid, 12.5)
        signIn(mobile).apply { click(R.id.navigation_account); click(R.id.UiTvStoreSettings) }
        val s = next()
        // The store link is shown at once, before the balance arrives.
        assertEquals("http://merchant.example/store/s$mobile", s.textOf(R.id.uiTvStoreLink))
        assertTrue(until { s.textOf(R.id.uiTvWalletBalance).startsWith("12.5") })
        check(until { getStoreProfileFromDB()?.id == "s$mobile" })
        s.click(R.id.uiTvStoreLink)
        // The share chooser wraps the share intent in EXTRA_INTENT, whose text ends with the link.
        assertTrue(started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("http://merchant.example/store/s$mobile"))
        // Each row is a List of mixed types destructured into four parts, hence the casts below.
        for ((id, screen, key, value) in listOf(listOf(R.id.uiStoreIdentity, "StoreIdentityActivity", "storeIdentityScreen", 20),
                listOf(R.id.uiStoreCategory, "CategoriesActivity", "categoriesIdentityScreen", 60), listOf(R.id.uiClStoreLocation, "StoreLocationActivity", "mapIdentityScreen", 70),
                listOf(R.id.uiClWorkTime, "WorkTimeActivity", "workTimeIdentityScreen", 80), listOf(R.id.uiTvWalletTranscation, "WalletActivity", "", 0),
                listOf(R.id.uiTvPayCommision, "PayComissionActivity", "", 0))) {
            s.click(id as Int)
            val i = started()
            assertEquals(screen, i.component!!.shortClassName.substringAfterLast('.'))
            assertEquals(value, i.getIntExtra(key as String, 0))
        }
    }

    @Test
    fun identityEditSavesNamesCostVatAndNewLogo() {
        val mobile = newPhone()
        val s = fromSettings(account(mobile), mobile, R.id.uiStoreIdentity)
        assertEquals(StoreIdentityActivity::class.java, s.javaClass)
        assertEquals("Test Store", s.textOf(R.id.uiEtStoreNameEnglish))
        // The name fields are read-only until Edit is pressed.
        assertFalse(s.findViewById<View>(R.id.uiEtStoreNameEnglish).isEnabled)
        s.click(R.id.tvUiStoreIdentityNext) // Edit
        s.type(R.id.uiEtStoreNameEnglish, "New Store"); s.type(R.id.uiEtStoreNameArabic, "متجر جديد"); s.type(R.id.uiEtDeliveryCost, "7.5")
        s.click(R.id.uiCbVat)
        s.click(R.id.uiIvLogoDelete)
        s.click(R.id.tvUiStoreIdentityNext) // Save without a logo is refused
        // The refusal shows as a snackbar while the screen stays open.
        assertEquals(s.getString(R.string.str_please_fill_all_details), s.snack())
        s.pickPicture(R.id.uiIvStoreLogo)
        s.click(R.id.tvUiStoreIdentityNext)
        assertTrue(until { s.isFinishing })
        val store = server.store("s$mobile")!!
        assertEquals("New Store", store["name"].asString); assertEquals("متجر جديد", store["arName"].asString)
        assertEquals(7.5, store["fixedDeliveryCost"].asDouble, 0.0)
        assertEquals(0, store["vat"].asJsonObject["percent"].asInt) // the store had VAT; unticked
        assertFalse(store["vat"].asJsonObject["isVatIncluded"].asBoolean)
        // The new logo was uploaded and is stored on the server.
        assertTrue(server.file(store["logo"].asString) != null)
    }

    @Test
    fun categoryChangeSavedAndShownOnReturn() {
        val mobile = newPhone()
        val home = account(mobile)
        val c = fromSettings(home, mobile, R.id.uiStoreCategory)
        assertTrue(until { c.rows(R.id.uiRvCategories).size == 3 })
        // Row index 1 is the second category, which the server stores as c2.
        c.rows(R.id.uiRvCategories)[1].performClick()
        c.click(R.id.uiTvSaveOrNextCategories)
        assertTrue(until { c.isFinishing })
        assertEquals("c2", server.store("s$mobile")!!["restaurantCategory"].asJsonObject["_id"].asString)
        // Opening the category screen again fetches the store profile anew, which must now hold
        // c2.
        fromSettings(home, mobile, R.id.uiStoreCategory).let { again -> assertTrue(until { again.rows(R.id.uiRvCategories).size == 3 }) }
        assertEquals("c2", getStoreProfileFromDB()?.restaurantCategory?._id)
    }

    @Test
    fun locationChangeSendsNewCoordinates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val mobile = newPhone()
        val l = fromSettings(account(mobile), mobile, R.id.uiClStoreLocation)
        run(300)
        ((l as FragmentActivity).supportFragmentManager.findFragmentById(R.id.store_location_map) as SupportMapFragment)
            .getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(24.8, 46.7), 12f)) }
        run(300)
        l.click(R.id.uiTvNextOrSaveMapActivity)
        assertTrue(until { l.isFinishing })
        val c = server.store("s$mobile")!!["storeLoc"].asJsonObject["coordinates"].asJsonArray
        // Coordinates are stored longitude first, so LatLng(24.8, 46.7) becomes [46.7, 24.8].
        assertEquals(listOf(46.7, 24.8), c.map { it.asDouble })
        assertEquals(listOf(46.7, 24.8), getStoreProfileFromDB()!!.storeLoc!!.coordinates!!.toList())
    }

    @Test
    fun workingHoursSetAndSaved() {
        val mobile = newPhone()
        val w = fromSettings(account(mobile), mobile, R.id.uiClWorkTime)
        // One row for each day of the week.
        assertTrue(until { w.rows(R.id.uiRvStoreTiming).size == 7 })
        assertTrue(w.rows(R.id.uiRvStoreTiming).all { it.textOf(R.id.textView92).let { t -> "08:00" in t && "23:00" in t } }) // as saved on the server
        // The first row stands for Sunday, as the saved hours below show.
        w.forResult(w.rows(R.id.uiRvStoreTiming)[0].findViewById(R.id.textView92)) {
            findViewById<TimePicker>(R.id.uiTpOpenTime).apply { hour = 9; minute = 30 }
            findViewById<TimePicker>(R.id.uiTpCloseTime).apply { hour = 21; minute = 15 }
            click(R.id.buttonSave)
        }
        w.rows(R.id.uiRvStoreTiming)[1].findViewById<View>(R.id.uiTvDays).performClick() // Monday closed
        run(200)
        // Only the second day, Monday, is unticked.
        assertEquals(listOf(true, false, true, true, true, true, true), w.rows(R.id.uiRvStoreTiming).map { it.findViewById<CheckBox>(R.id.uiTvDays).isChecked })
        w.click(R.id.uiTvSaveOrNextWorkTime)
        assertTrue(until { w.isFinishing })
        val days = server.store("s$mobile")!!["weekDays"].asJsonObject
        // Keeps the time after the 'T' of each stored timestamp.
        fun hours(day: String) = listOf("openAt", "closeAt").map { days[day].asJsonObject[it].asString.substringAfter('T') }
        // The picked 09:30 and 21:15 are stored unchanged with a Z suffix.
        assertEquals(listOf("09:30:00.000Z", "21:15:00.000Z"), hours("sunday"))
        // An unticked day is left out of weekDays entirely.
        assertFalse(days.has("monday"))
        listOf("tuesday", "wednesday", "thursday", "friday", "saturday").forEach { assertEquals(listOf("08:00:00.000Z", "23:00:00.000Z"), hours(it)) }
        val t = Host.start(Intent(app, SetTimingActivity::class.java)) // opened without earlier times, saved untouched
        t.click(R.id.buttonSave)
        val shown = listOf(R.id.uiTpOpenTime, R.id.uiTpCloseTime).map { t.findViewById<TimePicker>(it).let { p -> "%02d:%02d".format(p.hour, p.minute) } }
        // With no times passed in, the result carries whatever the pickers showed, as HH:mm text.
        assertEquals(shown, listOf("currentOpenTime", "currentCloseTime").map { shadowOf(t).resultIntent.getStringExtra(it) })
    }

    @Test
    fun homeHandsIdentityToCrashReporting() {
        val mobile = newPhone()
        signInWithStore(mobile)
        // Home sets these once the signed-in profile is known; the identifier and PKID both hold
        // the pkid as text.
        assertTrue(until { Crashlytics.values["userIdentifier"] == pkidOf(mobile).toString() })
        assertEquals("Test Merchant", Crashlytics.values["userName"])
        assertEquals(pkidOf(mobile).toString(), Crashlytics.values["PKID"])
    }
}
