/*
 * Stores one push Config and a Slack-log flag in the private "push_service" SharedPreferences and
 * rebuilds the Config from them. saveConfig writes each field under its own key, getConfig treats
 * the pkid key as the sign that a config exists, and clear wipes every key, the log flag included.
 * All writes use apply(), so they reach disk asynchronously but later reads through these
 * preferences see them at once.
 */
package sa.raldano.pushservice.manager

import android.content.Context
import android.content.SharedPreferences
import sa.raldano.pushservice.Config
import sa.raldano.pushservice.enums.AppCode
import sa.raldano.pushservice.enums.BuildType
import sa.raldano.pushservice.enums.UserType

class PreferenceManager(context: Context) {

    private val preference: SharedPreferences =
        context.getSharedPreferences("push_service", Context.MODE_PRIVATE)

    internal fun saveConfig(config: Config?) {
        // A null config removes only the pkid entry. The other keys stay, but getConfig then
        // returns null because it checks pkid first.
        if (config == null) {
            return preference.edit().remove(PREF_KEY_PKID).apply()
        }
        preference.edit().run {
            putString(PREF_KEY_PKID, config.pkid)
            putString(PREF_KEY_SESSION_ID, config.sessionId)
            putString(PREF_KEY_USER_TYPE, config.userType)
            // The base URL is stored as it is, but getConfig does not restore it as a URL: it maps
            // it to a BuildType through BuildType.getBuildType.
            putString(PREF_KEY_BASE_URL, config.baseUrl)
            putString(PREF_KEY_MOBILE_NUMBER, config.mobileNumber)
            putInt(PREF_KEY_VERSION_CODE, config.versionCode)
            putString(PREF_KEY_VERSION_NAME, config.versionName)
            // Only the app code's code string is saved, and getConfig maps it back through
            // AppCode.getAppCode.
            putString(PREF_KEY_APP_CODE, config.appCode.code)
            apply()
        }
    }

    internal fun getConfig(): Config? {
        val pkid = preference.getString(PREF_KEY_PKID, "") ?: ""
        // An empty or missing pkid means no saved config, for example after saveConfig(null) or
        // clear().
        if (pkid.isEmpty()) return null

        // Missing keys fall back to empty strings, to 0 for the version code and to "au" for the
        // app code before the enum lookups run.
        return Config.Builder()
            .setPkid(preference.getString(PREF_KEY_PKID, "") ?: "")
            .setUserType(UserType.getUserType(preference.getString(PREF_KEY_USER_TYPE, "") ?: ""))
            .setBuildType(BuildType.getBuildType(preference.getString(PREF_KEY_BASE_URL, "") ?: ""))
            .setSessionId(preference.getString(PREF_KEY_SESSION_ID, "") ?: "")
            .setMobileNumber(preference.getString(PREF_KEY_MOBILE_NUMBER, "") ?: "")
            .setVersionCode(preference.getInt(PREF_KEY_VERSION_CODE, 0))
            .setVersionName(
                preference.getString(
                    PREF_KEY_VERSION_NAME,
                    ""
                ) ?: ""
            )
            .setAppCode(AppCode.getAppCode(preference.getString(PREF_KEY_APP_CODE, "au") ?: ""))
            .build()
    }

    internal fun clear() {
        preference.edit().clear().apply()
    }

    internal fun saveSlackLogEnabled(enableSlackLog: Boolean) {
        preference.edit().putBoolean(PREF_KEY_LOG_ENABLED, enableSlackLog).apply()
    }

    /**
     * Returns false when the flag was never saved or after clear().
     */
    internal fun getSlackLogEnabled(): Boolean {
        return preference.getBoolean(PREF_KEY_LOG_ENABLED, false)
    }

    companion object {
        private const val PREF_KEY_PKID = "key.pkid"
        private const val PREF_KEY_SESSION_ID = "key.session.id"
        private const val PREF_KEY_USER_TYPE = "key.user.type"
        private const val PREF_KEY_BASE_URL = "key.base.url"
        private const val PREF_KEY_MOBILE_NUMBER = "key.mobile.number"
        private const val PREF_KEY_VERSION_CODE = "key.version.code"
        private const val PREF_KEY_VERSION_NAME = "key.version.name"
        private const val PREF_KEY_APP_CODE = "key.app.code"
        private const val PREF_KEY_LOG_ENABLED = "key.log.enabled"
    }
}
