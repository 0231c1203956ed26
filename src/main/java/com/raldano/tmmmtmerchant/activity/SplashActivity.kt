/*
 * Gates app startup on a version check. On creation it makes sure placeholder Realm objects exist,
 * applies the app language, and asks the unauthenticated service for version info. A build below
 * the required version code gets a mandatory update dialog. A build below only the optional code
 * gets a skippable dialog at most once a day. Otherwise startApp routes to HomeActivity when a
 * user profile is stored, or to StartActivity when none is. Failures report the error and close
 * the screen after a delay.
 */
package com.raldano.tmmmtmerchant.activity

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.text.format.DateUtils
import com.raldano.tmmmtmerchant.BuildConfig

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.createDummyRealmObjectsIfNull
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.configureAppLanguage
import com.raldano.tmmmtmerchant.util.delayAction
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.openUrl
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation

import org.jetbrains.anko.alert

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        createDummyRealmObjectsIfNull()
        this.configureAppLanguage()
        callServiceToCheckVersion()
    }

    private fun callServiceToCheckVersion() {
        RestAdapter.noAuthService.getAppVersion().call { service, error, result ->
          when(result){
              Result.Failure ->{error.handle(this); appAutoClose()}
              Result.Processing ->{}
              Result.Success ->{
                  val data = service?.data
                  if(data!=null){
                  // 34 is the version code of this build
                  if (BuildConfig.VERSION_CODE < data.vercode){
                        showUpdateDialog()
                  } else if (BuildConfig.VERSION_CODE < data.vercodeOptional){
                      processOptionalUpdate()
                  } else {
                      startApp()
                  }
              }else{
                  this.showSomethingWrong()
                  appAutoClose()
              }  }
          }
        }
    }

    private fun processOptionalUpdate() {
                // Reshows only when more than a day has passed; if last shown at time t, the
                // dialog returns only after t + 86,400,000 ms. The timestamp is saved before
                // showing, so choosing Later still counts.
                if(getPreferenceManager().getOptionalUpdateLastShown()+DateUtils.DAY_IN_MILLIS
                        <System.currentTimeMillis()){
                    this.getPreferenceManager().setOptionalUpdateLastShown()
                    showUpdateDialog(true)
                } else startApp()
    }


    /**
     * Mandatory dialogs pair OK with Cancel, which closes the app. Optional dialogs pair OK with
     * Later, which continues into the app.
     */
    private fun showUpdateDialog(isOptional:Boolean=false) {
        alert {
            this.title = getString(R.string.str_update_required)
            this.message = getString(R.string.msg_update_application)
            this.positiveButton(R.string.str_ok) {
                goToPlayStore()
            }
            if(isOptional){
                this.negativeButton(R.string.str_later) {
                    startApp()
                }
            }else{
                this.negativeButton(R.string.str_cancel) {
                    appAutoClose()
                }
            }
        }.show()
    }

    /**
     * Finishes after 1500 ms rather than at once.
     */
    fun appAutoClose() {
        delayAction(1500) {
            finish()
        }
    }

    fun goToPlayStore() {
        this.openUrl("https://play.google.com/store/apps/details?id=com.raldano.tmmmtmerchant&hl=en_US")
        // Finishing after opening the store means returning to the app does not resume this
        // screen.
        finish()
    }

    fun startApp() {
        delayAction(1500) {
            // The stored profile decides the destination, and finish removes the splash from the
            // back stack.
            if (getUserProfileFromDB() != null) {
                startActivityWithAnimation(HomeActivity::class.java)
            } else {
                startActivityWithAnimation(StartActivity::class.java)
            }
            finish()
        }
    }
}
