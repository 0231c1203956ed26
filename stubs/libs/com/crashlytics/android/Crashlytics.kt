// Stand-in for Crashlytics (not served here): keeps the user identity and keys it is given, sends nothing.
package com.crashlytics.android

import io.fabric.sdk.android.Kit
import java.util.Collections

class Crashlytics : Kit() {
    companion object {
        /** What the app has set: "userIdentifier", "userName", "userEmail" and its own keys. */
        val values: MutableMap<String, String?> = Collections.synchronizedMap(HashMap())

        fun setUserIdentifier(identifier: String?) { values["userIdentifier"] = identifier }
        fun setUserName(name: String?) { values["userName"] = name }
        fun setUserEmail(email: String?) { values["userEmail"] = email }
        fun setString(key: String, value: String?) { values[key] = value }
    }
}
