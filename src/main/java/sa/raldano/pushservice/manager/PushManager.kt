/*
 * Context extensions that hand work to background components and pass incoming data to the
 * registered push receiver. The two Slack functions build a SlackMessagingModel from a Config.
 * Depending on API level, they send it either as JSON inside a JobScheduler job or as an intent
 * extra to SlackMessagingService. sendOneSignalKey does the same for a key, using HttpCallJob or
 * HttpCallService. startJobScheduler is the shared path for every job case. broadcastMessage and
 * sendToken deliver data to the receiver held by SocketManager and do nothing when none is set.
 */
package sa.raldano.pushservice.manager

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.os.PowerManager
import android.support.annotation.RequiresApi
import android.util.Log
import sa.raldano.pushservice.Config
import sa.raldano.pushservice.enums.BuildType
import sa.raldano.pushservice.enums.PushType
import sa.raldano.pushservice.enums.UserType
import sa.raldano.pushservice.model.SlackMessagingModel
import sa.raldano.pushservice.service.HttpCallJob
import sa.raldano.pushservice.service.HttpCallService
import sa.raldano.pushservice.service.SlackMessagingJob
import sa.raldano.pushservice.service.SlackMessagingService
import sa.raldano.pushservice.util.Constants
import sa.raldano.pushservice.util.Logger
import sa.raldano.pushservice.util.beautifyJson
import sa.raldano.pushservice.util.getCurrentTimeStamp
import sa.raldano.pushservice.util.toJson

internal fun Context.sendResponseToSlack(
    config: Config?, message: String,
    pushType: PushType
) {
    // Without a config there is no pkid or build information for the message, so nothing is sent.
    if (config == null) return

    // The second field joins the build and user type names derived from the stored base URL and
    // user type with the version name, so a versionName of 2.1 appears as "v2.1".
    val messagingModel = SlackMessagingModel(
        "Pkid: ${config.pkid} Mobile No: ${config.mobileNumber}",
        "${BuildType.getBuildType(config.baseUrl).name} ${UserType.getUserType(config.userType).name} v${config.versionName}",
        message.beautifyJson(), pushType.name, getCurrentTimeStamp(), pushType.footerImg
    )

    // For the job the model travels as a JSON string, because PersistableBundle holds only simple
    // types. Below O it goes on the intent directly, which needs SlackMessagingModel to be a
    // Parcelable or Serializable extra.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

        val extras = PersistableBundle()
        extras.putString(
            Constants.KEY_EXTRA_SLACK_MESSAGE,
            messagingModel.toJson()
        )
        // sendErrorToSlack also uses job id 111, and JobScheduler replaces a pending job when
        // another job with the same id is scheduled.
        startJobScheduler(SlackMessagingJob::class.java, 111, extras)
    } else {
        val intent = Intent(this, SlackMessagingService::class.java)
        intent.putExtra(Constants.KEY_EXTRA_SLACK_MESSAGE, messagingModel)
        startService(intent)
    }
}

internal fun Context.sendErrorToSlack(config: Config?, message: String, pushType: PushType) {
    if (config == null) return

    // Differs from the response message only in that the text gets an "Error Code: " prefix and
    // Constants.COLOR_RED is passed.
    val messagingModel = SlackMessagingModel(
        "Pkid: ${config.pkid} Mobile No: ${config.mobileNumber}",
        "${BuildType.getBuildType(config.baseUrl).name} ${UserType.getUserType(config.userType).name} v${config.versionName}",
        "Error Code: $message",
        pushType.name, getCurrentTimeStamp(), pushType.footerImg,
        Constants.COLOR_RED
    )

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        val extras = PersistableBundle()
        extras.putString(Constants.KEY_EXTRA_SLACK_MESSAGE, messagingModel.toJson())
        startJobScheduler(SlackMessagingJob::class.java, 111, extras)
    } else {
        val intent = Intent(this, SlackMessagingService::class.java)
        intent.putExtra(Constants.KEY_EXTRA_SLACK_MESSAGE, messagingModel)
        startService(intent)
    }
}


internal fun Context.sendOneSignalKey(key: String) {
    // Below Lollipop there is no JobScheduler, so the key goes through HttpCallService. Otherwise
    // it runs as job 112.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val intent = Intent(this, HttpCallService::class.java)
        intent.putExtra(Constants.KEY_EXTRA_PAYLOAD, key)
        startService(intent)
    } else {
        val extras = PersistableBundle()
        extras.putString(Constants.KEY_EXTRA_PAYLOAD, key)
        startJobScheduler(HttpCallJob::class.java, 112, extras)
    }
}

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal fun Context.isSystemInteractive(): Boolean {
    // A null PowerManager counts as not interactive, so SocketManager then skips starting or
    // stopping its service.
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager?
    return if (powerManager != null) {
        Logger.d("Phone interactive mode: ${powerManager.isInteractive}")
        powerManager.isInteractive
    } else {
        false
    }
}

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal fun <T> Context.startJobScheduler(clazz: Class<T>, jobId: Int, bundle: PersistableBundle) {
    val jobInfo = JobInfo.Builder(
        jobId, ComponentName(applicationContext, clazz)
    ).run {
        // The job may start at once and must run within 1000 ms. Because the override deadline
        // passes, it runs even when the network constraint is not met.
        setMinimumLatency(0)
        setOverrideDeadline(1000)
        setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
        setExtras(bundle)
        build()
    }

    val scheduler = getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler?
    scheduler?.run { scheduler.schedule(jobInfo) }
}

internal fun Context.broadcastMessage(key: String, message: String) {
    Logger.d("PushManager", "message: $message")
    // A message equal to the literal text "null" is dropped before it reaches the receiver.
    if(message == "null") return
    // The receiver is called on the main thread. It is looked up when the posted block runs, not
    // when broadcastMessage is called, so a receiver set in between still gets the message.
    Handler(Looper.getMainLooper()).post {
        SocketManager.getPushReceiver()?.run {
            val intent = Intent().putExtra(key, message)
            onMessageReceived(this@broadcastMessage, intent)
        }
    }
    // Logs whichever receiver is set at this moment, which may differ from the one the posted
    // block finds later.
    Log.d("PushManager", "pushReceiver: ${SocketManager.getPushReceiver() ?: "Null"}")
}


internal fun Context.sendToken(token: String?) {
    Logger.d("PushManager", "token: $token")
    // A null token is logged but not delivered.
    token ?: return
    SocketManager.getPushReceiver()?.run {
        onNewToken(applicationContext, token)
    }
}
