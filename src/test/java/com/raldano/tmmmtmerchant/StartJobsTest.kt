/*
 * Checks how the app starts and signs in: the launcher's routing to welcome, sign-in or Home, the
 * version gate, the terms page, the checks sign-in makes on the number and the code, and how a
 * session ends. Tests open the app with launch(), which starts the launcher activity, follow it
 * with next(), answer dialogs with dialogButton and read them back through the Robolectric
 * shadows. Server behaviour is set per test through server. The tests that change a shared server
 * setting, the versions or a failing path, restore it in a finally block so later tests see the
 * defaults.
 */
package com.raldano.tmmmtmerchant

import android.Manifest
import android.app.AlertDialog
import android.net.Uri
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import com.raldano.tmmmtmerchant.activity.ActivationActivity
import com.raldano.tmmmtmerchant.activity.AuthenticationActivity
import com.raldano.tmmmtmerchant.activity.HomeActivity
import com.raldano.tmmmtmerchant.activity.StartActivity
import com.raldano.tmmmtmerchant.activity.StoreIdentityActivity
import com.raldano.tmmmtmerchant.activity.TermsAndConditionsActivity
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.manager.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class StartJobsTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The wait's result is ignored: the dialog is returned only if it is showing, and null
     * otherwise, so a caller's !! fails the test when none appeared.
     */
    private fun alertShown(): AlertDialog? { until { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }; return ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }

    @Test
    fun newUserReachesWelcomeThenSignIn() {
        launch()
        val start = next()
        assertEquals(StartActivity::class.java, start.javaClass)
        val asked = shadowOf(start).lastRequestedPermission.requestedPermissions.toList()
        // The welcome screen asks at start for location, phone, camera and microphone; containsAll
        // still passes if it asks for more.
        assertTrue(asked.containsAll(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)))
        start.click(R.id.uiBtnStartAuthentication)
        assertEquals(AuthenticationActivity::class.java, next().javaClass)
    }

    @Test
    fun storedProfileStartsAtHome() {
        // A profile stored by an earlier sign-in makes the launch skip welcome and go straight to
        // Home.
        signInWithStore()
        launch()
        assertEquals(HomeActivity::class.java, next().javaClass)
    }

    @Test
    fun versionGateForcesOrOffersUpdateOncePerDay() {
        try {
            // With both versions at 35 the update is forced: the negative button is Cancel, and
            // declining closes the app without opening a screen.
            server.setVersion(35, 35)
            val splash = launch()
            assertEquals(splash.getString(R.string.str_cancel), alertShown()!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            dialogButton(false)
            assertTrue(until(3000) { splash.isFinishing })
            assertTrue(startedNothing())
            val again = launch()
            // Accepting opens the app's store page and closes the splash screen.
            alertShown(); dialogButton(true)
            assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.raldano.tmmmtmerchant&hl=en_US"), shadowOf(app).nextStartedActivity.data)
            assertTrue(again.isFinishing)
            // At 34 and 35 the update is only offered: the negative button is Later, and the app
            // goes on to welcome.
            server.setVersion(34, 35)
            launch()
            assertEquals(again.getString(R.string.str_later), alertShown()!!.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            dialogButton(false)
            assertEquals(StartActivity::class.java, next().javaClass)
            // Comparing the count of shown dialogs before and after proves that the relaunch asked
            // nothing.
            val shown = ShadowDialog.getShownDialogs().size
            launch() // the optional offer is made at most once a day
            assertEquals(StartActivity::class.java, next().javaClass)
            assertEquals(shown, ShadowDialog.getShownDialogs().size)
        } finally {
            // Restores the versions the other tests expect, even when an assertion fails.
            server.setVersion(34, 34)
        }
    }

    @Test
    fun termsLoadWithProgress() {
        launch()
        next().click(R.id.uiTvTermsAndConditions)
        val terms = next()
        assertEquals(TermsAndConditionsActivity::class.java, terms.javaClass)
        val web = terms.findViewById<WebView>(R.id.uiWebTermsAndConditions)
        val url = "https://merchant.example/Eng/Terms"
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // Progress means the UltimateDialog fragment is present on the terms screen.
        @Suppress("DEPRECATION") fun progress() = terms.fragmentManager.findFragmentByTag("UltimateDialog") != null
        // The client's page callbacks are called by hand, which opens and later closes the
        // progress dialog.
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        assertTrue(until { progress() })
        @Suppress("DEPRECATION") val dialog = terms.fragmentManager.findFragmentByTag("UltimateDialog").view!!
        // all() walks the dialog's views; a visible TextView showing the please-wait text must be
        // among them.
        assertTrue(until { dialog.all().any { it is TextView && it.isShown && it.text == terms.getString(R.string.msg_please_wait) } })
        shadowOf(web).webViewClient.onPageFinished(web, url)
        assertTrue(until { !progress() })
    }

    @Test
    fun signInReportsAGatewayPage() {
        launch()
        next().click(R.id.uiBtnStartAuthentication)
        val auth = next()
        // The server answers the send-code path with a gateway page rather than its normal reply.
        server.downPath = "/api/v1/sms/sendotp"
        try {
            auth.type(R.id.uiEtMobileNumber, newPhone())
            auth.click(R.id.uiBtnProceed)
            // The app must show its generic error and close its progress dialog rather than stay
            // waiting.
            @Suppress("DEPRECATION")
            assertTrue(until { auth.snack() == auth.getString(R.string.toast_something_wrong) && auth.fragmentManager.findFragmentByTag("UltimateDialog") == null })
        } finally {
            // Clearing the path in finally keeps the failure from reaching other tests.
            server.downPath = null
        }
    }

    @Test
    fun merchantWithoutStoreSignsInToStoreWizard() {
        val mobile = newPhone()
        server.addMerchant("966", mobile, "Test Merchant")
        // A merchant without a store is sent to the store wizard after sign-in.
        assertEquals(StoreIdentityActivity::class.java, signIn(mobile).javaClass)
    }

    @Test
    fun merchantWithStoreSignsInToHome() {
        val mobile = newPhone()
        assertEquals(HomeActivity::class.java, signInWithStore(mobile).javaClass)
        assertEquals(mobile, getUserProfileFromDB()!!.mobile)
        // The store code kept in preferences is s followed by the number.
        assertEquals("s$mobile", PreferenceManager.get().storeCode)
    }

    @Test
    fun signInRefusesShortNumberAndRoutesByTheCode() {
        launch()
        next().click(R.id.uiBtnStartAuthentication)
        val auth = next()
        auth.type(R.id.uiEtMobileNumber, "55512")
        auth.click(R.id.uiBtnProceed)
        // A five-digit number fails on the field itself, as an EditText error, before any request
        // is made.
        assertEquals(auth.getString(R.string.error_invalid_mobile_number), auth.findViewById<EditText>(R.id.uiEtMobileNumber).error.toString())
        val mobile = newPhone()
        server.addMerchant("966", mobile, "Test Merchant", activated = false)
        auth.type(R.id.uiEtMobileNumber, mobile)
        auth.click(R.id.uiBtnProceed)
        // The code is sent only once the server has recorded an OTP for the number.
        assertTrue(until { server.otpFor(mobile) != null })
        // Types a code sure to be wrong: 1111 if the real code is 0000, and 0000 otherwise.
        auth.type(R.id.uiEtOtpp, if (server.otpFor(mobile) == "0000") "1111" else "0000")
        assertTrue(until { auth.snack() == auth.getString(R.string.str_invalid_otp) })
        assertTrue(startedNothing())
        auth.click(R.id.uiTvResendOtp)
        // Resend clears the typed code and then confirms with the verification-code message.
        assertEquals("", auth.textOf(R.id.uiEtOtpp))
        assertTrue(until { auth.snack() == auth.getString(R.string.str_verification_code) })
        // The right code, typed in full, moves on without a button press.
        auth.type(R.id.uiEtOtpp, server.otpFor(mobile)!!)
        val activation = next() // registered, not yet activated
        assertEquals(ActivationActivity::class.java, activation.javaClass)
        // Activation gets the number through the mobileNumber extra.
        assertEquals(mobile, activation.intent.getStringExtra("mobileNumber"))
    }

    @Test
    fun homeReRegistersOnceAfterAnUpdate() {
        val mobile = newPhone()
        signInWithStore(mobile)
        val prefs = PreferenceManager.get()
        // After sign-in, Home records 34 as the app version it last registered with.
        assertTrue(until { prefs.getLastUpdatedAppVersion() == 34 })
        prefs.setLastUpdatedAppVersion(33) // as the previous version left it
        // A rename on the server shows whether the next launch fetches the profile again.
        server.userByMobile(mobile)!!.addProperty("name", "Renamed")
        launch()
        next()
        // Re-registration brings back the new name and records 34 again.
        assertTrue(until { getUserProfileFromDB()?.name == "Renamed" && prefs.getLastUpdatedAppVersion() == 34 })
        server.userByMobile(mobile)!!.addProperty("name", "Renamed again")
        launch()
        next()
        // With 34 already recorded, no re-registration happens, so the second rename never reaches
        // the stored profile; the pause gives any request time to land.
        run(1500)
        assertEquals("Renamed", getUserProfileFromDB()!!.name)
    }

    @Test
    fun expiredSessionOrForcedLogoutSignsOut() {
        val mobile = newPhone()
        signInWithStore(mobile)
        server.login(pkidOf(mobile)) // signed in elsewhere: this session expired
        launch()
        val home = next()
        // On the launch, Home's request finds the session gone and shows the expired alert.
        assertEquals(home.getString(R.string.msg_session_expired_login_again), shadowOf(alertShown()).message)
        dialogButton(true)
        assertEquals(AuthenticationActivity::class.java, next().javaClass)
        // Signing out deletes the stored profile.
        assertNull(getUserProfileFromDB())
        assertEquals(HomeActivity::class.java, signIn(mobile).javaClass)
        run(1500) // Home's own requests (which store the profile again) end before the push arrives
        server.forceLogout(pkidOf(mobile))
        // The push the server queued for the forced logout is delivered as a cloud message, which
        // must end the session.
        fcm(lastPush(pkidOf(mobile)))
        assertEquals(AuthenticationActivity::class.java, next().javaClass)
        assertNull(getUserProfileFromDB())
    }
}
