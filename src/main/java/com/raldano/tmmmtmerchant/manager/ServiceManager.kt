/*
 * Re-registers this device with the server once per app version by sending the verify-OTP request
 * again with current device and push details. updateAppVersion compares the stored last-registered
 * version with the build's version code, waits for the push token from SocketManager and then the
 * OneSignal user id, and runs the network call on a background thread. getData builds the request
 * body from the profile held in the local database. A returned profile is written back to that
 * database, and the version is recorded only after a successful response.
 */
package com.raldano.tmmmtmerchant.manager

import android.os.Build

import com.onesignal.OneSignal
import com.raldano.tmmmtmerchant.BuildConfig
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateUserProfileToDB
import com.raldano.tmmmtmerchant.model.VerifyOTPModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.generateAuthToken
import com.raldano.tmmmtmerchant.util.getDeviceInfo
import com.raldano.tmmmtmerchant.warehouse.Constants

import java.util.Date
import java.util.TimeZone

import org.jetbrains.anko.doAsync

import sa.raldano.pushservice.manager.SocketManager

object ServiceManager {
    fun updateAppVersion() {
        val lastUpdatedAppVersion = PreferenceManager.get().getLastUpdatedAppVersion()
        // Re-register the device with the server once for this app version
        if (lastUpdatedAppVersion < BuildConfig.VERSION_CODE) {
            // Both callbacks must deliver before the request is built, because the token and the
            // user id are fields of the request body.
            SocketManager.getToken { fcmToken->
                OneSignal.idsAvailable {userId,_->
                    doAsync {
                        try {
                            // execute() blocks until the response arrives, which is why it runs
                            // inside doAsync and not on the callback's thread.
                            val response = RestAdapter.serviceApi.verifyOTP(getData(fcmToken,userId)).execute()
                            if (response.isSuccessful) {
                                response.body()?.data?.let {
                                    saveAndUpdateUserProfileToDB(it)
                                }
                                // This is saved only after a successful response, even when the
                                // body has no profile. Failures and exceptions leave the old
                                // value, so the next call retries.
                                PreferenceManager.get().setLastUpdatedAppVersion(BuildConfig.VERSION_CODE)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

            }
        }

    }

    private fun getData(fcmId : String, userId: String) : VerifyOTPModel {
        val profileUserData =  getUserProfileFromDB()
        val code = profileUserData?.countryCode.toString()
        return VerifyOTPModel(
            profileUserData?.mobile,
            generateAuthToken(Regex("[+]").replace(code, ""), profileUserData?.mobile),
            fcmId,
            Constants.USER_TYPE,
            Constants.APP_CODE,
            Build.VERSION.SDK_INT.toString(),
            getDeviceInfo(),
            BuildConfig.VERSION_CODE.toString(),
            (TimeZone.getDefault().getOffset(Date().time)/1000).toString(),
            code,
            null,
            1,
            userId
        )
    }

}
