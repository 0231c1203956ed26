/*
 * Application subclass that stores itself in the static globalContext during attachBaseContext. In
 * onCreate it then starts Crashlytics and Answers, the default Realm configuration, the logger and
 * the socket push SDK in that order, and after that registers activity lifecycle callbacks. Those
 * callbacks record in the database whether the app is in the background on every activity pause
 * and resume.
 */
package com.raldano.tmmmtmerchant.application

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.multidex.MultiDex

import com.crashlytics.android.Crashlytics
import com.crashlytics.android.answers.Answers
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.orhanobut.logger.AndroidLogAdapter
import com.orhanobut.logger.Logger
import com.orhanobut.logger.PrettyFormatStrategy
import com.raldano.tmmmtmerchant.beautify.LogCatStrategy
import com.raldano.tmmmtmerchant.db.saveAppBackgroundStateToDB
import com.raldano.tmmmtmerchant.helper.MyLifecycleCallbacks
import com.raldano.tmmmtmerchant.pushhandler.SocketConfigurationProvider
import com.raldano.tmmmtmerchant.pushhandler.SocketMessagingService

import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration

import sa.raldano.pushservice.manager.SocketManager

class MyApplication : Application() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var globalContext: Context
        const val TAG_APP_LOG = "App_Log"

    }

    /**
     * Runs before onCreate and before content providers are created, so globalContext is available
     * from then on; reading it earlier throws UninitializedPropertyAccessException.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
        globalContext = this
    }


    override fun onCreate() {
        super.onCreate()
        MultiDex.install(this)

        Fabric.with(Fabric.Builder(this)
                .kits(Crashlytics(), Answers())
                .debuggable(false)
                .build())
        setupRealm()
        setupLogger()
        setupSocketSDK()
        registerActivityLifecycleCallbacks(lifeCycleCallbacks)
    }


    private fun setupSocketSDK() {
        SocketManager.enableLogging(false)
        // Each chained call runs on the previous result, so the configuration provider is set
        // before OneSignal is initialised and the push receiver attached.
        SocketManager
                .setConfiguration(this, SocketConfigurationProvider())
                .enableLogging(false)
                .initOneSignal(this)
                .setPushReceiver(SocketMessagingService())
    }

    private fun setupRealm() {
        Realm.init(this)
        // With deleteRealmIfMigrationNeeded, a stored schema that no longer matches the models
        // makes Realm delete the file and start empty instead of migrating.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                .schemaVersion(0)
                .deleteRealmIfMigrationNeeded()
                .build())
    }

    private fun setupLogger() {
        // Messages would go through LogCatStrategy under the App_Log tag with three stack frames
        // and no thread info.
        val formatStrategy = PrettyFormatStrategy.newBuilder()
                .showThreadInfo(false)

                .logStrategy(LogCatStrategy())
                .methodCount(3)
                .tag(TAG_APP_LOG)
                .build()

        // Logging stays disabled for every priority
        Logger.addLogAdapter(object : AndroidLogAdapter(formatStrategy) {
            override fun isLoggable(priority: Int, tag: String?): Boolean {
                return false
            }
        })
    }

    /**
     * Switching activities pauses one and resumes the next, so the stored flag returns to false
     * while the app stays in front.
     */
    private val lifeCycleCallbacks = object : MyLifecycleCallbacks() {
        override fun onActivityPaused(activity: Activity?) {
            saveAppBackgroundStateToDB(true)
        }

        override fun onActivityResumed(activity: Activity?) {
            saveAppBackgroundStateToDB(false)
        }
    }

    private fun loadMapCache() {
        Handler(Looper.getMainLooper()).post {
            val mapView = MapView(this)
            mapView.onCreate(null)
            mapView.getMapAsync(object : OnMapReadyCallback {
                override fun onMapReady(googleMap: GoogleMap) {
                    mapView.onPause()
                    mapView.onDestroy()
                }

            })
        }
    }
}
