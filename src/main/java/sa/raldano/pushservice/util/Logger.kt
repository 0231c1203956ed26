/*
 * Wraps android.util.Log so that every call is dropped unless enableLog is true, and it starts
 * false. Single-argument overloads log under the fixed TAG, and two-argument ones use the caller's
 * tag.
 */
package sa.raldano.pushservice.util

import android.util.Log

/**
 * Logger to enable/disable logs
 */

object Logger {
    private val TAG = "PushService_log"
    /**
     * Must be set true before any message reaches Logcat.
     */
    var enableLog: Boolean = false

    fun d(message: String) {
        if (enableLog)
            Log.d(TAG, message)
    }

    fun i(message: String) {
        if (enableLog)
            Log.i(TAG, message)
    }

    fun e(message: String) {
        if (enableLog)
            Log.e(TAG, message)
    }

    fun d(tag: String, message: String) {
        if (enableLog)
            Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        if (enableLog)
            Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        if (enableLog)
            Log.e(tag, message)
    }
}
