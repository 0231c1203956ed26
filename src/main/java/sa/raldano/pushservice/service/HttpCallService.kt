/*
 * Sends the same PATCH request as HttpCallJob, but from an intent, with no result reporting or
 * retry. A null intent or a missing pkid skips the request.
 */
package sa.raldano.pushservice.service

import android.app.IntentService
import android.content.Intent
import android.os.AsyncTask
import org.json.JSONObject
import sa.raldano.pushservice.enums.BuildType
import sa.raldano.pushservice.manager.PreferenceManager
import sa.raldano.pushservice.util.Constants
import sa.raldano.pushservice.util.Logger

internal class HttpCallService : IntentService("HttpCallService") {

  override fun onHandleIntent(intent: Intent?) {
    intent ?: return
    val oneSignalId = intent.getStringExtra(Constants.KEY_EXTRA_PAYLOAD)
    val config = PreferenceManager(this).getConfig()
    // Without config, the LIVE base URL is used, but pkid then becomes null and the method
    // returns.
    val baseUrl = config?.baseUrl ?: BuildType.LIVE.baseUrl
    val pkid = config?.pkid ?: return
    val userUrl = "${baseUrl}api/v3/users/$pkid"
    // The request runs on the AsyncTask, so onHandleIntent returns before it completes, and a
    // failure is only logged.
    HttpConnectionAsync().execute(userUrl, JSONObject().put("oneSignalId", oneSignalId).toString())
  }

  private class HttpConnectionAsync : AsyncTask<String, String, String>() {
    override fun doInBackground(vararg args: String): String {
      return ServiceIO.makeHttpCall(args[0], Constants.HTTP_METHOD_PATCH, args[1])

    }

    override fun onPostExecute(result: String) {
      Logger.d("OneSignal Id Send to Server Response: $result")

    }

  }


}
