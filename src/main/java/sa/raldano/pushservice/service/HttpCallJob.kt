/*
 * Runs as a scheduled job that sends the OneSignal id from the job extras to the user endpoint
 * built from the stored config, using an HTTP PATCH. The request runs on an AsyncTask. Its
 * callback finishes the job and asks for a reschedule when the response equals Constants.ERROR.
 */
package sa.raldano.pushservice.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.AsyncTask
import android.os.Build
import android.support.annotation.RequiresApi
import org.json.JSONObject
import sa.raldano.pushservice.enums.BuildType
import sa.raldano.pushservice.manager.PreferenceManager
import sa.raldano.pushservice.util.Constants
import sa.raldano.pushservice.util.Logger

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
internal class HttpCallJob : JobService() {
  /**
   * Starts true, so a job stopped before the request completes asks to be retried.
   */
  private var needReschedule = true
  private var isServiceRunning = true
  override fun onStopJob(params: JobParameters?): Boolean {
    jobFinished(params, needReschedule)
    Logger.d("HttpCallJob: onStopJob - needReschedule $needReschedule")
    return needReschedule
  }

  override fun onStartJob(params: JobParameters?): Boolean {
    Logger.d("HttpCallJob: onStartJob")
    val oneSignalId = params?.extras?.getString(Constants.KEY_EXTRA_PAYLOAD)
    val config = PreferenceManager(this).getConfig()
    // Missing config falls back to the LIVE base URL, but a missing pkid finishes the job at once
    // with no retry.
    val baseUrl = config?.baseUrl ?: BuildType.LIVE.baseUrl
    val pkid = config?.pkid ?: run {
      jobFinished(params, false)
      return false
    }
    // For example, base "B/" and pkid 7 give "B/api/v3/users/7". The base is expected to end with
    // a slash.
    val userUrl = "${baseUrl}api/v3/users/$pkid"

    HttpConnectionAsync {
      jobFinished(params, !it)
      needReschedule = !it
      isServiceRunning = false
    }.execute(userUrl, JSONObject().put("oneSignalId", oneSignalId).toString())
    // execute returns before the callback runs, so this is still true and tells the system that
    // work continues in the background.
    return isServiceRunning
  }


  private class HttpConnectionAsync(val callBack: (Boolean) -> Unit) : AsyncTask<String, String, String>() {

    override fun doInBackground(vararg args: String): String {
      // args[0] is the URL and args[1] is the JSON body.
      return ServiceIO.makeHttpCall(args[0], Constants.HTTP_METHOD_PATCH, args[1])

    }

    override fun onPostExecute(result: String) {
      Logger.d("OneSignal Id Send to Server Response: $result")
      callBack(result != Constants.ERROR)

    }
  }
}
