// Stand-in for the Android host (the device and its launcher): under Robolectric it starts activities
// from the manifest, runs the main looper while background work ends, follows the activities the app
// starts, the services it starts and the jobs it schedules, ends the activities that finish, and saves a screenshot.
package standin.host

import android.app.Activity
import android.app.Service
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.io.FileOutputStream

object Host {
    private val app get() = RuntimeEnvironment.getApplication()

    init {
        // The device's HttpURLConnection takes PATCH, the JVM's refuses it: its method list gets PATCH in place of TRACE.
        val f = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        @Suppress("UNCHECKED_CAST") val methods = unsafe.getObject(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f)) as Array<String>
        methods.indexOf("TRACE").let { if (it >= 0) methods[it] = "PATCH" }
    }

    /** Starts the activity the manifest names as launcher, as a device's launcher does. */
    fun launch(): Activity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    @Suppress("UNCHECKED_CAST")
    fun start(intent: Intent): Activity {
        val name = intent.component?.className ?: app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        reset()
        return Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent).setup().also { activities.add(it) }.get()
    }

    /** Runs the main looper, with real time passing, for [ms] milliseconds. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    /** Runs the main looper until [done] holds or [ms] milliseconds pass; returns whether it held. */
    fun until(ms: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            if (done()) return true
            step()
        }
        return done()
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        startServices()
        runJobs()
        activities.filter { it.get().isFinishing }.forEach { activities.remove(it); it.pause().stop().destroy() }
        Thread.sleep(20)
    }

    private val activities = ArrayList<ActivityController<Activity>>()

    private val services = HashMap<String, ServiceController<Service>>()
    private var servicesOf: Any? = null
    private fun reset() { if (servicesOf !== app) { services.clear(); activities.clear(); servicesOf = app } }

    /** Delivers the services the app started, as the device does: one instance per class until it stops itself. */
    @Suppress("UNCHECKED_CAST")
    private fun startServices() {
        reset()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            val name = intent.component?.className ?: continue
            val c = services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
            c.withIntent(intent).startCommand(0, 0)
            if (shadowOf(c.get()).isStoppedBySelf) services.remove(name)?.destroy()
        }
    }

    /** Runs the jobs the app scheduled (JobScheduler), as the device does when their conditions hold. */
    @Suppress("UNCHECKED_CAST")
    private fun runJobs() {
        val scheduler = app.getSystemService(JobScheduler::class.java)
        for (job in scheduler.allPendingJobs) {
            scheduler.cancel(job.id)
            val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
            service.onStartJob(JobParameters(null, null, job.id, job.extras, null, null, 0, false, false, false, null, null, null))
        }
    }

    /** Waits for the next activity the app starts and starts it (the system's permission screen is no screen of the app). */
    fun next(ms: Long = 10_000): Activity {
        var intent: Intent? = null
        check(until(ms) { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }.also { intent = it } != null }) { "no activity was started" }
        return start(intent!!)
    }

    /** Draws the activity's window into a PNG file. */
    fun screenshot(activity: Activity, file: File): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
