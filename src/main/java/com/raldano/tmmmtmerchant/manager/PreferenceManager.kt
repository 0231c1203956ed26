/*
 * Stores and reads app settings as key-value pairs in one private shared-preferences file: the
 * push token, the store code, a lat/lon string, the chosen language, the app version last
 * re-registered, and when the optional update prompt was last shown. Each setter writes one key
 * through the edit helper, and each getter reads the same key with a fallback for when it is
 * absent. An instance holds nothing but the preferences handle, so the companion get() can build a
 * fresh one from the application context on each call.
 */
package com.raldano.tmmmtmerchant.manager

import android.content.Context

import com.raldano.tmmmtmerchant.application.MyApplication
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.util.edit

class PreferenceManager(context: Context) {
    private val appPreference = context.getSharedPreferences("AppData", Context.MODE_PRIVATE)

    fun saveFcmId(fcmId: String) {
        appPreference.edit { putString(KEY_FCM_TOKEN, fcmId) }
    }

    /**
     * Returns an empty string when no token has been saved yet.
     */
    fun getFcmId(): String = appPreference.getString(KEY_FCM_TOKEN, "")

    fun saveStoreCode(storeCode: String) {
        appPreference.edit { putString(KEY_STORE_CODE, storeCode) }
    }

    val storeCode: String get() = appPreference.getString(KEY_STORE_CODE, "")

    fun changeLanguage(language: Language) {
        changeLanguage(language.code)
    }

    fun saveLatLon(latlon: String) {
        appPreference.edit { putString(KEY_STORE_LATLON, latlon) }
    }

    fun getLatLon(): String = appPreference.getString(KEY_STORE_LATLON, "")

    private fun changeLanguage(language: String) {
        appPreference.edit { putString(KEY_APP_LANGUAGE, language) }
    }

    val language: Language get() {
        // An unsaved language falls back to UNDEFINED's code before the lookup; changeLanguage
        // stores language.code, so the stored text and the enum codes round-trip.
        val lang = appPreference.getString(KEY_APP_LANGUAGE, Language.UNDEFINED.code)
        return Language.getLanguage(lang)
    }

    // App version for which the device was last re-registered with the server
    fun setLastUpdatedAppVersion(version: Int) {
        appPreference.edit { putInt(KEY_LAST_UPDATED_VERSION, version) }
    }

    /**
     * The default of -1 is lower than any Android version code, so a device that never
     * re-registered always passes the version check.
     */
    fun getLastUpdatedAppVersion(): Int = appPreference.getInt(KEY_LAST_UPDATED_VERSION, -1)

    // Remembers when the optional update prompt was last shown
    fun setOptionalUpdateLastShown() {
        appPreference.edit { putLong(KEY_LAST_SHOWN_OPTIONAL_UPDATE, System.currentTimeMillis()) }
    }

    /**
     * Milliseconds since the epoch, or 0 if the prompt has never been shown.
     */
    fun getOptionalUpdateLastShown(): Long = appPreference.getLong(KEY_LAST_SHOWN_OPTIONAL_UPDATE, 0)

    companion object {
        private const val KEY_APP_LANGUAGE = "key.app.language"
        private const val KEY_FCM_TOKEN = "key.fcm.token"
        private const val KEY_LAST_SHOWN_OPTIONAL_UPDATE = "key.last.shown.optional.update"
        private const val KEY_LAST_UPDATED_VERSION = "key.last.updated.version"
        private const val KEY_STORE_CODE = "key.store.code"
        private const val KEY_STORE_LATLON = "key.store.lat.lon"

        // Every instance reads and writes the same "AppData" file, so creating a new one per call
        // shares all saved values.
        fun get(): PreferenceManager {
            return PreferenceManager(MyApplication.globalContext)
        }
    }
}
