// Stand-in for the PayFort FORT SDK (never on a registry): a billing stand-in that never charges; every payment fails unpaid.
package com.payfort.fort.android.sdk.base

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager
import com.payfort.sdk.android.dependancies.base.FortInterfaces
import com.payfort.sdk.android.dependancies.models.FortRequest
import java.util.Locale
import java.util.UUID

class FortSdk private constructor() {
    /** Answers on the main thread with onFailure: no payment service is reachable, nothing is paid; the response page (a toast) tells so. */
    fun registerCallback(activity: Activity, request: FortRequest, environment: String, requestCode: Int,
                         callbackManager: FortCallBackManager, showLoading: Boolean, callback: FortInterfaces.OnTnxProcessed) {
        @Suppress("UNCHECKED_CAST")
        val requestMap = request.requestMap?.filterValues { it != null } as Map<String, Any>?
        val response = mapOf<String, Any>("status" to "failed", "paid" to false,
            "response_message" to "Payment service not available: nothing was charged")
        Handler(Looper.getMainLooper()).post {
            if (request.showResponsePage) Toast.makeText(activity, "Payment of %.2f %s not completed: %s".format(Locale.ROOT,
                (requestMap?.get("amount")?.toString()?.toLongOrNull() ?: 0) / 100.0, requestMap?.get("currency") ?: "", response["response_message"]), Toast.LENGTH_LONG).show()
            callback.onFailure(requestMap, response)
        }
    }

    companion object {
        private val instance = FortSdk()

        fun getInstance() = instance

        /** A random id made once per install and kept in shared preferences. */
        fun getDeviceId(context: Context): String {
            val preferences = context.getSharedPreferences("fort_sdk", Context.MODE_PRIVATE)
            return preferences.getString("device_id", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("device_id", it).apply() }
        }
    }
}
