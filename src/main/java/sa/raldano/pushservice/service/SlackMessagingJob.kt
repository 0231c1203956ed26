/*
 * Posts one Slack message as a scheduled job. It reads a SlackMessagingModel as JSON from the job
 * extras, wraps it as the single attachment of a webhook payload, and sends it on an AsyncTask
 * through ServiceIO. The AsyncTask callback finishes the job without rescheduling, whatever the
 * HTTP result.
 */
package sa.raldano.pushservice.service

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.AsyncTask
import android.os.Build
import android.support.annotation.RequiresApi

import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONObject

import sa.raldano.pushservice.model.SlackMessagingModel
import sa.raldano.pushservice.util.Constants
import sa.raldano.pushservice.util.Logger

@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
class SlackMessagingJob: JobService() {

    /**
     * Cleared only by the HTTP callback, which runs on the main thread after onStartJob has
     * returned.
     */
    private var isServiceRunning = true

    override fun onStopJob(params: JobParameters?): Boolean {
        Logger.d("SlackMessagingJob: onStopJob - needReschedule false")
        // A stopped job is finished and not rescheduled.
        jobFinished(params, false)
        return false
    }

    override fun onStartJob(params: JobParameters?): Boolean {
        Logger.d("SlackMessagingJob: onStartJob")
        val messageModel: SlackMessagingModel? = params?.extras?.getString(Constants.KEY_EXTRA_SLACK_MESSAGE)?.let {
            return@let Gson().fromJson(it, SlackMessagingModel::class.java)
        }
        // The model is re-serialised so that only fields known to SlackMessagingModel reach the
        // attachment; an absent extra or a null parse ends the job immediately.
        val message = if (messageModel is SlackMessagingModel) Gson().toJson(messageModel) else null
        if (message == null) {
            Logger.d("SlackMessagingService: Null message received")
            return false
        }
        val json = JSONObject()
        json.put("channel", "SLACK_CHANNEL_ID")
        json.put("username", Constants.SLACK_BOT_NAME)
        json.put("attachments", JSONArray().put(JSONObject(message)))
        json.put("attachment_type", "default")
        val payload = json.toString()
        HttpConnectionAsync {
            jobFinished(params, false)
            isServiceRunning = false
        }.execute(payload)
        // execute returns at once, so this is still true and tells the system the work goes on
        // until jobFinished is called in the callback.
        return isServiceRunning
    }

    private class HttpConnectionAsync(val callback: () -> Unit): AsyncTask<String, String, String>() {
        override fun doInBackground(vararg payloadString: String): String {
            // payloadString[0] is the single payload passed to execute.
            return ServiceIO.makeHttpCall(Constants.SLACK_WEBHOOK_URL,
                    Constants.HTTP_METHOD_POST,
                    payloadString[0])
        }

        override fun onPostExecute(result: String?) {
            Logger.d("Slack Message Result: $result")
            callback()
        }
    }
}
