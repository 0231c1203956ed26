/*
 * Settings screen for the app language, the SMS and email notification switches, and a link to the
 * app's store listing. The cached user profile, read once when the activity is built, sets the
 * switches' first states. Toggling either switch sends both current states to the profile service
 * and, on success, writes them to the local user record. A language change needs confirmation in a
 * dialog: applying restarts at SplashActivity with the task cleared, and declining moves the tab
 * back. setUpUI runs before setListener, so the initial states set in code are in place before any
 * listener is attached.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.UserDbModel
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.db.updateUserProfileToDB
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.addClearTaskFlag
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.changeLanguageAndLocale
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.openUrl
import com.raldano.tmmmtmerchant.util.showProgressDialog
import kotlinx.android.synthetic.main.activity_other_option.*

class OtherOptionsActivity : BaseActivity() {

    // Read once when the instance is created; it is not reloaded after a successful update.
    private var userModel: UserDbModel? = getUserProfileFromDB()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_other_option)
        setupActionBar(uiTbOtherOptions)
        setUpUI()
        setListener()

    }

    private fun setUpUI() {
        when (this.getPreferenceManager().language) {
            // Tab position 1 means Arabic and 0 means any other language, the same mapping
            // changeLanguage uses.
            Language.ARABIC -> uiLanguageTab.setSelection(1, true)
            else -> uiLanguageTab.setSelection(0, true)
        }
        // If there is no stored profile, both switches start checked.
        swEmailNotification.isChecked = userModel?.notifyEmail ?: true
        swSmsNotification.isChecked = userModel?.notifySms ?: true
        uiTvEmail.text = userModel?.email
    }

    private fun setListener() {
        uiLanguageTab.setSelectionListener {
            actionLanguageSelection(it)
        }
        // Each switch leads to the same update, which reads both switches itself.
        swSmsNotification.setOnCheckedChangeListener { view, isChecked ->
            actionSmsNotification(isChecked)
        }
        swEmailNotification.setOnCheckedChangeListener { view, isChecked ->
            actionEmailNotification(isChecked)
        }
        uiRateApp.setOnClickListener {
            actionRateStore()
        }
    }

    private fun actionRateStore() {
        // The store listing for this package, opened through openUrl.
        val appUrl = "https://play.google.com/store/apps/details?id=com.raldano.tmmmtmerchant&hl=en_US"
        this.openUrl(appUrl)
    }

    private fun actionLanguageSelection(selectedItem: Int) {
        // The tab has two positions, so declining goes back to the other one: choosing 0 restores
        // 1, and choosing 1 restores 0.
        val restorePosition = if (selectedItem == 0) 1 else 0
        // The dialog cannot be cancelled, so the user must apply or decline; either way the tab
        // ends in a confirmed state.
        AlertDialog.Builder(this@OtherOptionsActivity)
                .setMessage(R.string.msg_language_change)
                .setPositiveButton(R.string.str_apply, { _, _ -> changeLanguage(selectedItem) })
                .setNegativeButton(R.string.str_decline, { _, _ -> uiLanguageTab.setSelection(restorePosition, true) })
                .setCancelable(false)
                .show()
    }

    private fun changeLanguage(selectedItem: Int) {
        val language = this.getPreferenceManager().language
        when (selectedItem) {
            // The locale changes only if it differs from the stored language, but the restart
            // below happens either way.
            0 -> if (language != Language.English) {
                this@OtherOptionsActivity.changeLanguageAndLocale(Language.English)
            }
            1 -> if (language != Language.ARABIC) {
                this@OtherOptionsActivity.changeLanguageAndLocale(Language.ARABIC)
            }
        }
        // Restarts the flow at SplashActivity with addClearTaskFlag, so the screens shown next
        // start fresh after the language choice.
        startActivity(Intent(this, SplashActivity::class.java).addClearTaskFlag())
    }

    private fun actionSmsNotification(status: Boolean) {
        callServiceToUpdateProfile()

    }

    private fun actionEmailNotification(status: Boolean) {
        callServiceToUpdateProfile()

    }

    private fun callServiceToUpdateProfile() {
        // Both states are captured before the request, so the database update on success stores
        // the values taken when the update began.
        val smsStatus = swSmsNotification.isChecked
        val emailStatus = swEmailNotification.isChecked
        showProgressDialog()
        RestAdapter.noAuthService.updateProfile(
                pkid = userModel?.pkid.toString(),
                email = "",
                name = "",
                smsNotif = smsStatus,
                emailNotif = swEmailNotification.isChecked).call { item, err, result ->
            this.dismissProgress()
            when (result) {
                Result.Success -> {
                    // The local profile changes only on success with a non-null item; otherwise
                    // the switches keep their new state while the stored values stay as they were.
                    item?.let { updateUserProfileToDB {
                        notifySms = smsStatus
                        notifyEmail = emailStatus
                    } }
                }
                // Failures go to err.handle, and any other result is ignored.
                Result.Failure -> err.handle(this)
                else -> {
                }
            }
        }
    }
}
