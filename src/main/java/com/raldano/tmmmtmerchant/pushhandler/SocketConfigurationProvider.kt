/*
 * Supplies the push service with connection settings for the logged-in user, built from the
 * profile stored in the local database and the app's version details.
 */
package com.raldano.tmmmtmerchant.pushhandler

import android.content.Context
import com.raldano.tmmmtmerchant.BuildConfig
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import sa.raldano.pushservice.Config
import sa.raldano.pushservice.bridge.SocketConfiguration
import sa.raldano.pushservice.enums.AppCode
import sa.raldano.pushservice.enums.BuildType
import sa.raldano.pushservice.enums.UserType

class SocketConfigurationProvider : SocketConfiguration {

  override fun getConfiguration(context: Context): Config? {
    val userProfile = getUserProfileFromDB()
    // With no stored profile it returns null, so no configuration is given before login.
    if (userProfile != null) {
      return Config.Builder()
        .setSessionId(userProfile.sessionId.toString())
        .setPkid(userProfile.pkid.toString())
        .setBuildType(BuildType.getBuildType("https://napi2.merchant.example/"))
        .setUserType(UserType.RESTAURANT_CHEF)
        .setMobileNumber(userProfile.mobile.toString())
        .setVersionName(BuildConfig.VERSION_NAME)
        .setVersionCode(BuildConfig.VERSION_CODE)
        .setAppCode(AppCode.ANDROID_CHEF)
        .build()
    } else {
      return null
    }
  }

}
