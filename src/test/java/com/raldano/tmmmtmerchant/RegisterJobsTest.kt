/*
 * Drives the merchant app's registration, activation, store setup and document upload end to end
 * against the test server, then checks both the screens and the records the server keeps. Each
 * test starts from a fresh number from newPhone and seeds the server with addMerchant or addStore
 * where it needs a merchant who is already signed up. It moves between screens with next(), which
 * returns the activity the app started. Any check on asynchronous work is wrapped in until, which
 * polls a condition and returns whether it held; run adds fixed pauses where there is nothing to
 * poll. The two private helpers reach the registration screen and pick entries from list dialogs.
 */
package com.raldano.tmmmtmerchant

import android.app.Activity
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.TimePicker
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.raldano.tmmmtmerchant.activity.ActivationActivity
import com.raldano.tmmmtmerchant.activity.CategoriesActivity
import com.raldano.tmmmtmerchant.activity.HomeActivity
import com.raldano.tmmmtmerchant.activity.RegisterActivity
import com.raldano.tmmmtmerchant.activity.StoreIdentityActivity
import com.raldano.tmmmtmerchant.activity.StoreLocationActivity
import com.raldano.tmmmtmerchant.activity.UploadMissingDocumentsActivity
import com.raldano.tmmmtmerchant.activity.WorkTimeActivity
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.util.getErrorMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class RegisterJobsTest : AppTest() {
    /** Sign-in with a number the server doesn't know, then "create new account": the registration screen. */
    private fun registerScreen(mobile: String): Activity {
        typeCode(mobile)
        // The offer to create an account shows only after the server answers the sign-in, so the
        // dialog is polled rather than checked once.
        assertTrue(until { ShadowDialog.getLatestDialog()?.isShowing == true })
        // The positive button is the create-account choice; the screen it starts is returned only
        // after the class check confirms it is the registration screen.
        dialogButton(true)
        return next().also { assertEquals(RegisterActivity::class.java, it.javaClass) }
    }

    /** Taps [id] and picks entry [index] of the list it shows; returns how many it offered. */
    private fun Activity.choose(id: Int, index: Int): Int {
        click(id)
        // The click opens a support-library AlertDialog holding a plain list; the cast fails the
        // test if the screen shows any other kind of dialog.
        val list = (ShadowDialog.getLatestDialog() as android.support.v7.app.AlertDialog).listView
        // performItemClick needs a row view, so one is built from the adapter for the same index;
        // this fires the dialog's item listener as a tap would.
        list.performItemClick(list.adapter.getView(index, null, list), index, 0L)
        // A short pause lets the chosen text reach the label before the caller reads it.
        run(100)
        // Returning the count lets a test check how many entries the list was filled with, for
        // example 2 banks and 2 cities below.
        return list.adapter.count
    }

    @Test
    fun newNumberRegistersWithDocuments() {
        val mobile = newPhone()
        val reg = registerScreen(mobile)
        // The registration screen arrives with the number from sign-in already filled in.
        assertEquals(mobile, reg.textOf(R.id.ed_reg_phno))
        // While the screen loads it shows a progress fragment tagged UltimateDialog in the
        // framework fragment manager, which is deprecated, hence the suppression; choosing only
        // after that fragment is gone keeps the picks from racing the load.
        @Suppress("DEPRECATION") assertTrue(until { reg.fragmentManager.findFragmentByTag("UltimateDialog") == null })
        run(500)
        // Entry 0 of the two banks is picked, and the same name is then read back from the label.
        assertEquals(2, reg.choose(R.id.uiTvBankName, 0))
        assertEquals("Al Rajhi Bank", reg.textOf(R.id.uiTvBankName))
        // Entry 1 of the two cities gives the second city, Jeddah.
        assertEquals(2, reg.choose(R.id.uiTvCityName, 1))
        assertEquals("Jeddah", reg.textOf(R.id.uiTvCityName))
        reg.type(R.id.uiEtRegName, "New Merchant")
        reg.type(R.id.uiEtIBAN, "SA0380000000608010167519")
        // The national ID is taken with the camera and the other two documents from the gallery,
        // so both ways of picking a picture are covered.
        reg.pickPicture(R.id.ibtn_national_id, camera = true)
        for (id in listOf(R.id.ibtn_shop_id, R.id.ibtn_other_id)) reg.pickPicture(id)
        // The tick beside the last document shows that its picture was accepted.
        assertEquals(View.VISIBLE, reg.findViewById<View>(R.id.ivOthersTick).visibility)
        reg.click(R.id.uiBtnRegister)
        // Waits for both the success dialog and the stored user, so the record is never read
        // before it exists.
        assertTrue(until { ShadowDialog.getLatestDialog()?.isShowing == true && server.userByMobile(mobile) != null })
        dialogButton(true)
        val activation = next()
        assertEquals(ActivationActivity::class.java, activation.javaClass)
        // Activation is handed the Saudi country code with its plus sign.
        assertEquals("+966", activation.intent.getStringExtra("countryCode"))
        val user = server.userByMobile(mobile)!!
        assertEquals("New Merchant", user["name"].asString)
        assertEquals("SA0380000000608010167519", user["iban"].asString)
        // All three pictured documents reach the server.
        assertEquals(3, user["documents"].asJsonArray.size())
    }

    @Test
    fun registeredMerchantActivatesWithTheDeposits() {
        val mobile = newPhone()
        // activated = false leaves the merchant registered but not yet activated, so sign-in lands
        // on the deposit screen.
        server.addMerchant("966", mobile, "New Merchant", activated = false)
        val act = signIn(mobile)
        // The server holds this merchant's two deposit amounts; activation succeeds only when both
        // are typed back.
        val (one, two) = server.depositAmounts(mobile)!!
        act.type(R.id.ed_amount1, one)
        act.type(R.id.ed_amount2, two)
        // Without the terms box ticked, verification is refused (see the next test).
        act.click(R.id.checkBox_agree)
        act.click(R.id.btn_verify)
        assertEquals(StoreIdentityActivity::class.java, next().javaClass)
        // Successful activation writes the signed-in profile to the local database.
        assertEquals(mobile, getUserProfileFromDB()!!.mobile)
    }

    @Test
    fun registrationAndActivationRefuseMissingOrWrongInput() {
        val reg = registerScreen(newPhone())
        reg.type(R.id.uiEtRegName, "New Merchant")
        reg.type(R.id.uiEtIBAN, "SA0380000000608010167519")
        reg.pickPicture(R.id.ibtn_national_id)
        reg.click(R.id.uiBtnRegister) // two documents missing
        // Missing documents are caught on the screen itself, so the message is there at once with
        // no polling.
        assertEquals(reg.getString(R.string.str_please_fill_all_details), reg.snack())
        val mobile = newPhone()
        // The second half uses another merchant, one who is not yet activated.
        server.addMerchant("966", mobile, "New Merchant", activated = false)
        val act = signIn(mobile)
        act.type(R.id.ed_amount1, "0.01")
        act.type(R.id.ed_amount2, "0.02")
        // With the terms box unticked, verification is refused on the spot.
        act.click(R.id.btn_verify)
        assertEquals(act.getString(R.string.str_click_terms_condition), act.snack())
        act.click(R.id.checkBox_agree)
        act.click(R.id.btn_verify)
        // Once the box is ticked, the wrong amounts reach the server, whose refusal is shown as
        // the app's message for error code 1007.
        assertTrue(until { act.snack() == act.getErrorMessage("1007") })
        assertFalse(server.userByMobile(mobile)!!["isActivated"].asBoolean)
        // The merchant stays unactivated and no screen is opened.
        assertTrue(startedNothing())
    }

    @Test
    fun merchantSetsUpStoreThroughTheWizard() {
        val mobile = newPhone()
        server.addMerchant("966", mobile, "New Merchant")
        val identity = signIn(mobile)
        // The store code is built from the phone number, so it is new on every run and cannot
        // clash with another test's store.
        val code = "w$mobile"
        identity.type(R.id.uiEtStoreId, code)
        identity.type(R.id.uiEtStoreNameArabic, "متجر")
        identity.type(R.id.uiEtStoreNameEnglish, "Wizard Store")
        identity.type(R.id.uiEtDeliveryCost, "12")
        // Ticking VAT makes the store carry a VAT object, which is checked below at 5 percent.
        identity.click(R.id.uiCbVat)
        identity.pickPicture(R.id.uiIvStoreLogo)
        identity.pickPicture(R.id.uiIvStoreWallpaper)
        identity.click(R.id.tvUiStoreIdentityNext)
        val categories = next()
        assertEquals(CategoriesActivity::class.java, categories.javaClass)
        // The category list fills from the server with three rows; the second row is the one the
        // server records under id c2.
        assertTrue(until { categories.rows(R.id.uiRvCategories).size == 3 })
        categories.rows(R.id.uiRvCategories)[1].performClick()
        categories.click(R.id.uiTvSaveOrNextCategories)
        val map = next()
        assertEquals(StoreLocationActivity::class.java, map.javaClass)
        // The map screen asks for location permission after it opens; check fails the test at once
        // if no request appears.
        check(until { shadowOf(map).lastRequestedPermission != null })
        locateDevice(24.7, 46.7) // allowed at the screen's prompt
        // A result array of zeros means PERMISSION_GRANTED for every permission requested, fed
        // back to the activity as the system would.
        shadowOf(map).lastRequestedPermission.let { map.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(it.requestedPermissions.size)) }
        // The address label comes from geocoding the pin's point, which in this run answers with
        // the coordinates to five decimals.
        assertTrue(until { map.textOf(R.id.uiTvCurrentAddress) == "24.70000, 46.70000" })
        map.click(R.id.uiTvNextOrSaveMapActivity)
        next().finish() // back from the hours, to move the pin and go on again
        ((map as FragmentActivity).supportFragmentManager.findFragmentById(R.id.store_location_map) as SupportMapFragment)
            .getMapAsync { it.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(24.75, 46.7), 12f)) }
        // Moving the camera moves the pin, and the label follows the new latitude 24.75.
        assertTrue(until { map.textOf(R.id.uiTvCurrentAddress) == "24.75000, 46.70000" })
        map.click(R.id.uiTvNextOrSaveMapActivity)
        val week = next()
        assertEquals(WorkTimeActivity::class.java, week.javaClass)
        week.forResult(R.id.textView92) { // Sunday's hours
            // Sunday opens at 9:00 and closes at 22:30; these come back below as T09:00 and
            // T22:30.
            findViewById<TimePicker>(R.id.uiTpOpenTime).apply { hour = 9; minute = 0 }
            findViewById<TimePicker>(R.id.uiTpCloseTime).apply { hour = 22; minute = 30 }
            click(R.id.buttonSave)
        }
        week.rows(R.id.uiRvStoreTiming)[1].findViewById<View>(R.id.uiTvDays).performClick() // Monday, default hours
        week.click(R.id.uiTvSaveOrNextWorkTime)
        assertEquals(HomeActivity::class.java, next().javaClass)
        val store = server.store(code)!!
        assertEquals("Wizard Store", store["name"].asString)
        assertEquals("متجر", store["arName"].asString)
        // The delivery cost typed as 12 is stored as the number 12.0.
        assertEquals(12.0, store["fixedDeliveryCost"].asDouble, 0.0)
        assertEquals(5, store["vat"].asJsonObject["percent"].asInt)
        assertEquals("c2", store["restaurantCategory"].asJsonObject["_id"].asString)
        // GeoJSON puts longitude first, so the moved pin (24.75, 46.7) is stored as [46.7,24.75].
        assertEquals("[46.7,24.75]", store["storeLoc"].asJsonObject["coordinates"].toString())
        assertEquals("", store["address"].asString) // the address part arrives (the wizard asks none)
        // The logo and wallpaper are stored as files named by the logo and picture fields, and
        // each must have content.
        assertTrue(server.file(store["logo"].asString)!!.isNotEmpty() && server.file(store["picture"].asString)!!.isNotEmpty())
        val days = store["weekDays"].asJsonObject
        // Only the two days that were given hours are sent.
        assertEquals(setOf("sunday", "monday"), days.keySet())
        // The date part depends on the day the test runs, so only the 09:00 time is fixed.
        assertTrue(days["sunday"].asJsonObject["openAt"].asString.matches(Regex("\\d{4}-\\d\\d-\\d\\dT09:00:00\\.000Z")))
        assertTrue(days["sunday"].asJsonObject["closeAt"].asString.endsWith("T22:30:00.000Z"))
        // Monday kept its default hours, which arrive as 12:00 in UTC.
        assertTrue(days["monday"].asJsonObject["openAt"].asString.endsWith("T12:00:00.000Z"))
        // The store belongs to the merchant's server id.
        assertEquals(pkidOf(mobile), store["ownerId"].asLong)
    }

    @Test
    fun storeCodeMustBeFreeAndLogoGiven() {
        val mobile = newPhone()
        // Another merchant already owns taken plus this number, so the first attempt must clash.
        server.addStore(server.addMerchant("966", newPhone(), "Other"), "taken$mobile", "Other Store")
        server.addMerchant("966", mobile, "New Merchant")
        val identity = signIn(mobile)
        identity.type(R.id.uiEtStoreId, "taken$mobile")
        identity.type(R.id.uiEtStoreNameArabic, "متجر")
        identity.type(R.id.uiEtStoreNameEnglish, "Store")
        identity.type(R.id.uiEtDeliveryCost, "10")
        identity.click(R.id.tvUiStoreIdentityNext)
        // The clash is found by the server, so the message is polled.
        assertTrue(until { identity.snack() == identity.getString(R.string.str_store_code_exists) })
        identity.type(R.id.uiEtStoreId, "free$mobile")
        identity.click(R.id.tvUiStoreIdentityNext) // no logo
        assertTrue(until { identity.snack() == identity.getString(R.string.str_please_fill_all_details) })
        // Neither refusal leaves the identity screen.
        assertTrue(startedNothing())
    }

    @Test
    fun merchantUploadsMissingDocuments() {
        val mobile = newPhone()
        // The merchant already has a store, so sign-in lands on Home.
        val home = signInWithStore(mobile)
        // Setting selectedItemId fires the navigation listener as a tap would; the pause lets the
        // Account tab show.
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_account
        run(500)
        home.click(R.id.UiTvAddDocuments)
        val docs = next()
        assertEquals(UploadMissingDocumentsActivity::class.java, docs.javaClass)
        docs.click(R.id.uiBtnDocumentsRegister)
        // Submitting with no picture is refused at once.
        assertEquals(docs.getString(R.string.str_select_atleast_one), docs.snack())
        docs.pickPicture(R.id.uiTvShopLicense)
        assertEquals(View.VISIBLE, docs.findViewById<View>(R.id.ivTickShopLicense).visibility)
        docs.click(R.id.uiBtnDocumentsRegister)
        // After a successful upload the screen finishes itself.
        assertTrue(until { docs.isFinishing })
        // Only the shop licence was sent, so one document is on record.
        assertEquals(1, server.userByMobile(mobile)!!["documents"].asJsonArray.size())
    }
}
