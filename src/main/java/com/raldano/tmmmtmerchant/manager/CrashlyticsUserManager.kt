/*
 * Copies the stored user profile's id, name and email into Crashlytics user fields on a background
 * thread, and returns a Future for that work.
 */
package com.raldano.tmmmtmerchant.manager

import com.crashlytics.android.Crashlytics
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import java.util.concurrent.Future
import org.jetbrains.anko.doAsync

object CrashlyticsUserManager {
    fun updateFabricUser(): Future<Unit> = doAsync {
        getUserProfileFromDB().apply {
            // With no profile, the string templates turn the null id into the text "null".
            Crashlytics.setUserIdentifier("${this?.pkid}")
            Crashlytics.setUserName(this?.name)
            Crashlytics.setUserEmail(this?.email)
            Crashlytics.setString("PKID", "${this?.pkid}")
        }

    }
}
