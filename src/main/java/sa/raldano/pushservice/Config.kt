/*
 * Holds one immutable set of push-service settings, produced only through the nested Builder. Each
 * setter stores its value and returns the same Builder so calls can be chained, and build() then
 * validates the collected values before calling the private constructor. Enum inputs are flattened
 * on the way: the Config keeps the UserType's string and the BuildType's base URL, not the enums
 * themselves.
 */
package sa.raldano.pushservice

import sa.raldano.pushservice.enums.AppCode
import sa.raldano.pushservice.enums.BuildType
import sa.raldano.pushservice.enums.UserType

/**
 * Private, so instances come only from Builder.build(), after its checks have passed.
 */
class Config private constructor(
    val pkid: String,
    val sessionId: String,
    val userType: String,
    val baseUrl: String,
    val mobileNumber: String,
    val versionCode: Int,
    val versionName: String,
    val appCode: AppCode
) {

    companion object{
        const val MODE_WHEN_NEEDED = 0
        const val MODE_RUN_ALWAYS = 1
    }

    class Builder {

        /**
         * These defaults ("", null, 0) act as "not set" markers; build() rejects each of them, so
         * every setter except the service mode must be called first.
         */
        private var pkid = ""
        private var sessionId = ""
        private var userType: UserType? = null
        private var buildType: BuildType? = null
        private var mobileNumber: String = ""
        private var versionCode = 0
        private var versionName:String= ""
        private var appCode: AppCode? = null

        private var serviceMode = MODE_RUN_ALWAYS

        fun setPkid(pkid: String): Builder {
            this.pkid = pkid
            return this
        }

        fun setSessionId(sessionId: String): Builder {
            this.sessionId = sessionId
            return this
        }

        fun setUserType(userType: UserType): Builder {
            this.userType = userType
            return this
        }

        fun setBuildType(buildType: BuildType): Builder {
            this.buildType = buildType
            return this
        }

        fun setMobileNumber(mobileNumber: String): Builder {
            this.mobileNumber = mobileNumber
            return this
        }

        fun setVersionCode(versionCode: Int): Builder {
            this.versionCode = versionCode
            return this
        }

        fun setVersionName(versionName: String): Builder {
            this.versionName = versionName
            return this
        }

        fun setAppCode(appCode: AppCode): Builder {
            this.appCode = appCode
            return this
        }

        /**
         * Checks run in a fixed order and stop at the first failure. For example, if both pkid and
         * userType are missing, only the pkid IllegalArgumentException is thrown. Empty strings
         * and a zero version code throw IllegalArgumentException, except versionName, which throws
         * IllegalStateException; unset enums throw NullPointerException.
         */
        fun build(): Config {
            if (pkid.isEmpty()) {
                throw IllegalArgumentException("pkid cannot be empty, Please assign valid pkid")
            }
            if (sessionId.isEmpty()) {
                throw IllegalArgumentException("Session Id cannot be empty, please assign valid Session ID")
            }
            if (userType == null) {
                throw NullPointerException("UserType cannot be Null")
            }
            if (buildType == null) {
                throw NullPointerException("BuildType cannot be Null")
            }
            if (mobileNumber.isEmpty()) {
                throw IllegalArgumentException("Mobile number cannot be empty, Please assign valid Mobile Number")
            }
            // Only zero is rejected, so a negative version code passes.
            if (versionCode == 0) {
                throw IllegalArgumentException("Version code zero, Please assign valid Version Code")
            }
            if (versionName.isEmpty()) {
                throw IllegalStateException("Version name cannot be empty, please assign valid versionName")
            }
            if (appCode == null) {
                throw NullPointerException("AppCode cannot be null")
            }
            // The null checks above have already thrown for any unset enum, so the !! operators do
            // not throw here.
            return Config(
                pkid,
                sessionId,
                userType!!.type,
                buildType!!.baseUrl,
                mobileNumber,
                versionCode,
                versionName,
                appCode!!
            )
        }
    }
}
