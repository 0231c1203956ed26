package com.raldano.tmmmtmerchant

import android.app.Activity
import android.view.View
import android.widget.EditText
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.host.Host
import standin.server.StandInServer

/**
 * Base of the app's tests: one stand-in server for the whole run (the app reads the setting once), the
 * app started from its launcher through the host stand-in, and the user's own steps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
abstract class AppTest {
    companion object {
        val server: StandInServer by lazy { StandInServer().start().also { System.setProperty("standin.server", it.url) } }
        private var phone = 550000000L + (System.nanoTime() % 10000) * 1000
        /** A number no other test has used. */
        fun newPhone() = (++phone).toString()
    }

    init { server }

    fun launch() = Host.launch()
    fun next(ms: Long = 10_000) = Host.next(ms)
    fun until(ms: Long = 10_000, done: () -> Boolean) = Host.until(ms, done)
    fun run(ms: Long) = Host.run(ms)

    fun Activity.click(id: Int) { findViewById<View>(id).performClick(); Host.run(100) }
    fun Activity.type(id: Int, text: String) { findViewById<EditText>(id).setText(text) }

    /** From the launcher: welcome, sign-in with [mobile] and the code the server sent; returns the screen it opens. */
    fun signIn(mobile: String): Activity {
        launch()
        val start = next()
        start.click(R.id.uiBtnStartAuthentication)
        val auth = next()
        auth.type(R.id.uiEtMobileNumber, mobile)
        auth.click(R.id.uiBtnProceed)
        check(until { server.otpFor(mobile) != null }) { "no code sent to $mobile" }
        auth.type(R.id.uiEtOtpp, server.otpFor(mobile)!!)
        auth.click(R.id.uiBtnProceed)
        return next()
    }

    /** A merchant with a store ("s" + the number), signed in from the launcher; returns the screen it opens (Home). */
    fun signInWithStore(mobile: String = newPhone()): Activity {
        server.addStore(server.addMerchant("966", mobile, "Test Merchant"), "s$mobile", "Test Store")
        return signIn(mobile)
    }
}
