/*
 * Takes a SlackMessagingModel from an Intent extra, turns it into JSON with Gson, and nests that
 * JSON as the only attachment of a Slack webhook payload that also names the channel and bot. The
 * payload string is then posted by a private AsyncTask through ServiceIO.makeHttpCall, and the
 * response is logged.
 */
package sa.raldano.pushservice.service

import android.app.IntentService
import android.content.Intent
import android.os.AsyncTask

import com.google.gson.Gson

import org.json.JSONArray
import org.json.JSONObject

import sa.raldano.pushservice.model.SlackMessagingModel
import sa.raldano.pushservice.util.Constants
import sa.raldano.pushservice.util.Logger

class SlackMessagingService : IntentService("SlackMessagingService") {

    override fun onHandleIntent(intent: Intent?) {
        // A null intent, a missing extra or an extra of another type all give null here, and
        // handling stops at the null check below.
        val slackMessageModel: SlackMessagingModel? =
            intent?.getSerializableExtra(Constants.KEY_EXTRA_SLACK_MESSAGE) as? SlackMessagingModel
        val message: String? = if (slackMessageModel != null) {
            Gson().toJson(slackMessageModel)
        } else {
            null
        }
        if (message == null) {
            Logger.d("SlackMessagingService: Null message received")
            return
        }
        val obj = JSONObject()
        obj.put("channel", Constants.SLACK_CHANNEL_ID)
        obj.put("username", Constants.SLACK_BOT_NAME)
        // The Gson string is parsed back into a JSONObject so that it goes into the array as a
        // nested object rather than as a quoted string.
        obj.put("attachments", JSONArray().put(JSONObject(message)))
        obj.put("attachment_type", "default")

        HttpConnectionAsync().execute(obj.toString())
    }


    private class HttpConnectionAsync : AsyncTask<String, String, String>() {

        /**
         * args[0] is the single payload string passed to execute().
         */
        override fun doInBackground(vararg args: String): String {
            return ServiceIO.makeHttpCall(
                Constants.SLACK_WEBHOOK_URL,
                Constants.HTTP_METHOD_POST, args[0]
            )
        }

        override fun onPostExecute(result: String?) {
            Logger.d("Slack Message Result: $result")
        }
    }
}
