/*
 * Adds enqueue-based Retrofit helpers that turn responses into a Result plus an optional body and
 * parsed error, and helpers for showing server error codes as text. The lock variant only starts a
 * request when the lock is granted and releases it when the request ends. Error codes are looked
 * up as string resources named "error_" plus the code, with a generic message as fallback.
 */
package com.raldano.tmmmtmerchant.util

import android.app.Activity
import android.app.Fragment
import com.google.gson.Gson
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.model.ErrorResponse
import org.jetbrains.anko.doAsync
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * A missing response or a null body, including a non-2xx status, is reported as Failure with no
 * data. Exceptions thrown by callBack are caught and dropped.
 */
fun <T : Any> Call<T>.call(callBack: (response: T?, result: Result) -> Unit) {
    this.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>?, response: Response<T>?) {
            try {
                if (response == null || response.body() == null) {
                    callBack(null, Result.Failure)
                } else
                    callBack(response.body(), Result.Success)
            } catch (e: Exception) {
            }
        }

        override fun onFailure(call: Call<T>?, t: Throwable?) {
            callBack(null, Result.Failure)
        }
    })
}

/**
 * Success is chosen only by a non-null body. Transport failures are logged and reported with no
 * ErrorResponse.
 */
fun <T> Call<T>.call(callBack: (response: T?, error: ErrorResponse?, result: Result) -> Unit) {
    this.enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>?, response: Response<T>?) {
            try {
                val data = response?.body()
                val errorBody = response?.errorBody()

                // A response with no body, such as a non-2xx status, is parsed from errorBody as
                // ErrorResponse JSON. If that body is not valid JSON, the failure carries no error.
                if (data == null) {
                    if (errorBody != null)
                        callBack(null, runCatching { Gson().fromJson(errorBody.string(), ErrorResponse::class.java) }.getOrNull(), Result.Failure)
                    else
                        callBack(null, null, Result.Failure)
                } else callBack(response?.body(), null, Result.Success)
            } catch (e: Exception) {
            }
        }

        override fun onFailure(call: Call<T>?, t: Throwable?) {
            val error = if (t == null || t.stackTrace == null) null else t.stackTrace.toString()
            logE(error)
            callBack(null, null, Result.Failure)
        }
    })
}

/**
 * When lock.lock() returns false, nothing is enqueued and callBack is never invoked.
 */
fun <T> Call<T>.call(lock: Lock, callBack: (response: T?, error: ErrorResponse?, result: Result) -> Unit) {
    if (lock.lock()) {
        this.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>?, response: Response<T>?) {
                try {
                    val data = response?.body()
                    val errorBody = response?.errorBody()

                    if (data == null) {
                        if (errorBody != null)
                            callBack(null, runCatching { Gson().fromJson(errorBody.string(), ErrorResponse::class.java) }.getOrNull(), Result.Failure)
                        else
                            callBack(null, null, Result.Failure)
                    } else callBack(response?.body(), null, Result.Success)
                } catch (e: Exception) {
                }

                // In onResponse the lock is released after callBack returns, while onFailure
                // releases it before callBack runs.
                lock.release()
            }

            override fun onFailure(call: Call<T>?, t: Throwable?) {
                lock.release()
                callBack(null, null, Result.Failure)
            }
        })
    }
}

/**
 * Runs the blocking execute() on a doAsync background thread. The response is not returned to the
 * caller.
 */
fun <T : Any> Call<T>.executeAsync() =
        doAsync {
            this@executeAsync.execute()
        }

fun Activity.getErrorMessage(errorCode: String?): String {
    // For example, code "401" looks up R.string.error_401, and a null code looks up "error_null".
    // getIdentifier returns 0 when there is no match, which selects the fallback text followed by
    // the code.
    val id = resources.getIdentifier("error_$errorCode", "string", this.packageName)
    return if (id != 0)
        getString(id)
    else
        "${getString(R.string.toast_server_response_error)} $errorCode"
}

fun Fragment.showErrorMessage(errorCode: String?) {
    this.activity.showErrorMessage(errorCode)
}

fun Activity.showErrorMessage(errorCode: String?) {
    showNegativeSnackBar(getErrorMessage(errorCode))
}
