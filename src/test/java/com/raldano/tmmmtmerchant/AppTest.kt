package com.raldano.tmmmtmerchant

import android.app.Activity
import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import android.view.View
import android.widget.EditText
import android.support.v7.widget.RecyclerView
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.junit.After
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

    /** Lets the app's answers still on their way arrive in this test, not in the next one. */
    @After fun settle() = Host.run(300)

    fun launch() = Host.launch()
    fun next(ms: Long = 10_000) = Host.next(ms)
    fun until(ms: Long = 10_000, done: () -> Boolean) = Host.until(ms, done)
    fun run(ms: Long) = Host.run(ms)

    fun Activity.click(id: Int) { findViewById<View>(id).performClick(); Host.run(100) }
    fun Activity.type(id: Int, text: String) { findViewById<EditText>(id).setText(text) }

    /** From the launcher: welcome, sign-in with [mobile] and the code the server sent; returns the screen it opens. */
    fun signIn(mobile: String): Activity { typeCode(mobile); return next() }

    /** From the launcher to sign-in, where [mobile] and the code the server sent are typed; returns the sign-in screen. */
    fun typeCode(mobile: String): Activity {
        launch()
        val start = next()
        start.click(R.id.uiBtnStartAuthentication)
        val auth = next()
        auth.type(R.id.uiEtMobileNumber, mobile)
        auth.click(R.id.uiBtnProceed)
        check(until { server.otpFor(mobile) != null && auth.findViewById<View>(R.id.uiEtOtpp).isShown }) { "no code sent to $mobile" }
        auth.type(R.id.uiEtOtpp, server.otpFor(mobile)!!)
        auth.click(R.id.uiBtnProceed)
        return auth
    }

    /** A merchant with a store ("s" + the number), signed in from the launcher; returns the screen it opens (Home). */
    fun signInWithStore(mobile: String = newPhone()): Activity {
        server.addStore(server.addMerchant("966", mobile, "Test Merchant"), "s$mobile", "Test Store")
        return signIn(mobile)
    }
    fun pkidOf(mobile: String) = server.userByMobile(mobile)!!["pkid"].asLong
    /** The last push the server sent to [pkid]. */
    fun lastPush(pkid: Long): JsonObject = server.pushesFor(pkid).last()["push"].asJsonObject

    /** Hands [push] to the app as FCM delivers a data message (values as text), or inside OneSignal's `custom.a`. */
    @Suppress("UNCHECKED_CAST")
    fun fcm(push: JsonObject, oneSignal: Boolean = false) {
        val data = if (oneSignal) mapOf("custom" to JsonObject().apply { add("a", push) }.toString())
            else push.entrySet().filter { !it.value.isJsonNull }.associate { it.key to if (it.value.isJsonPrimitive) it.value.asString else it.value.toString() }
        val c = Class.forName("sa.raldano.pushservice.service.FirebasePushMessagingService") as Class<FirebaseMessagingService>
        Robolectric.buildService(c).create().get().onMessageReceived(RemoteMessage(data))
        run(300)
    }

    /** The device allows location and has its last GPS fix at [lat], [lon]. */
    fun locateDevice(lat: Double, lon: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon })
    }

    /** The rows now shown by the list [listId]. */
    fun Activity.rows(listId: Int): List<View> = findViewById<RecyclerView>(listId).let { l -> (0 until l.childCount).map { l.getChildAt(it) } }
    /** The view [id] in the first row of [listId] that has one. */
    fun Activity.inRow(listId: Int, id: Int): View? = rows(listId).mapNotNull { it.findViewById<View>(id) }.firstOrNull()

    fun View.textOf(id: Int) = findViewById<TextView>(id).text.toString()
    fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()
    /** Every view under this one, itself first. */
    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /** The text of the snack bar [this] shows last. */
    fun Activity.snack(): String? = window.decorView.all().lastOrNull { it.id == R.id.snackbar_text }?.let { (it as TextView).text.toString() }

    /** Taps the positive (or negative) button of the dialog shown last. */
    fun dialogButton(positive: Boolean) {
        val d = ShadowDialog.getLatestDialog(); val which = if (positive) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE
        (if (d is android.app.AlertDialog) d.getButton(which) else (d as android.support.v7.app.AlertDialog).getButton(which)).performClick()
        Host.run(100)
    }
    /** Types [text] into the field of the dialog shown last and taps its positive button. */
    fun dialogText(text: String) {
        (ShadowDialog.getLatestDialog().window!!.decorView.all().first { it is EditText } as EditText).setText(text)
        dialogButton(true)
    }

    /** Taps [id], follows the screen that starts for a result, runs [steps] there and hands its result back as Android does. */
    fun Activity.forResult(id: Int, steps: Activity.() -> Unit) = forResult(findViewById<View>(id), steps)
    fun Activity.forResult(tap: View, steps: Activity.() -> Unit) {
        tap.performClick(); Host.run(100)
        val req = shadowOf(this).nextStartedActivityForResult ?: error("no screen started for a result")
        if (shadowOf(this).peekNextStartedActivity()?.filterEquals(req.intent) == true) shadowOf(this).nextStartedActivity
        val sub = Host.start(req.intent)
        sub.steps()
        check(until { sub.isFinishing }) { "${sub.javaClass.simpleName} did not close" }
        shadowOf(this).receiveResult(req.intent, shadowOf(sub).resultCode, shadowOf(sub).resultIntent)
        Host.run(100)
    }

    /** Taps [id], chooses "files" (or the camera) and gives back a small real PNG as the gallery (camera) and then the crop screen do. */
    fun Activity.pickPicture(id: Int, camera: Boolean = false) {
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        // FileProvider keeps the paths of the first test's data dir in a static cache; each test has its own dir
        (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        click(id)
        if (camera) shadowOf(packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            android.content.pm.ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "camera"; name = "camera.Shoot" } })
        @Suppress("DEPRECATION") fragmentManager.fragments.last().view!!.findViewById<View>(if (camera) R.id.uiLlCamera else R.id.uiLlFiles).performClick()
        val png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")
        val pick = shadowOf(this).nextStartedActivityForResult!!
        if (camera) File(File(cacheDir, "SthatImages"), pick.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(png)
        shadowOf(this).receiveResult(pick.intent, Activity.RESULT_OK, if (camera) null else Intent().setData(Uri.fromFile(File.createTempFile("pick", ".png", cacheDir).apply { writeBytes(png) })))
        val crop = shadowOf(this).nextStartedActivityForResult!!
        File(File(cacheDir, "SthatImages"), crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!).writeBytes(png)
        shadowOf(this).receiveResult(crop.intent, Activity.RESULT_OK, null)
        while (shadowOf(this).nextStartedActivity != null) Unit
        Host.run(100)
    }

    /** Whether the app started no screen since the last look (the system's permission screen aside). */
    fun startedNothing() = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        .none { it.action != android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS }
}
