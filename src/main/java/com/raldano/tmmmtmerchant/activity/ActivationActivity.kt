/*
 * Checks two amounts the user types in, together with the country code and mobile number from the
 * launching intent, and sends them to a verification endpoint with app, device and push-token
 * details. onCreate reads the intent extras, wires the verify button and the text watcher, and
 * asks SocketManager for the push token, which arrives later into fcmId. A tap on verify sends the
 * request only if the agreement box is ticked. On success the returned profile is saved to the
 * database and the store identity screen opens; otherwise an error snackbar or a generic message
 * is shown.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.saveAndUpdateUserProfileToDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.model.VerifyAmountModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.getErrorMessage
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.util.generateAuthToken
import com.raldano.tmmmtmerchant.util.logD
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_activation.*
import sa.raldano.pushservice.manager.SocketManager

class ActivationActivity : BaseActivity() {
    /**
     * Both amounts stay null until a tap finds both fields non-empty, and they are never cleared,
     * so an earlier pair is kept if a field is emptied later.
     */
    private var amountOne: String? = null
    private var amountTwo: String? = null

    /**
     * Read from the intent extras in onCreate; used both as request fields and as input to
     * generateAuthToken.
     */
    private lateinit var bundleCountryCode: String
    private lateinit var bundleMobileNumber: String
    /**
     * Filled only by the getToken callback, so a request sent before that callback runs carries
     * the empty string.
     */
    var fcmId: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        getBundleValues()
        setListener()

        SocketManager.getToken() {
            fcmId = it
            logD("FCM Token in Act: $it")
        }
    }

    private fun setListener() {
        btn_verify.setOnClickListener {
            getAmountDatas()
        }
        // Move focus to the second amount once two digits are entered
        ed_amount1.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (s.length == 2)
                    ed_amount2.requestFocus()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun afterTextChanged(s: Editable) {
            }
        })
    }

    private fun getBundleValues() {
        intent?.run {
            bundleCountryCode = getStringExtra("countryCode")
            bundleMobileNumber = getStringExtra("mobileNumber")
        }
    }

    private fun getAmountDatas() {

        // The request below is built whether or not this check passes; only the agreement checkbox
        // decides whether it is sent.
        if (ed_amount1.text.toString().trim() != "" && ed_amount2.text.toString() != "") {
            amountOne = ed_amount1.text.toString().trim()
            amountTwo = ed_amount2.text.toString().trim()
        }
        if (checkBox_agree.isChecked) {
            callServiceToVerifyAmount(getVerifyAmountValues())
        } else {
            this.showNegativeSnackBar(getString(R.string.str_click_terms_condition))
        }
    }

    private fun getVerifyAmountValues(): VerifyAmountModel {
        // The app's own versionCode is sent as a string.
        val appVersion = packageManager.getPackageInfo(packageName, 0).versionCode.toString()
        val authToken = generateAuthToken(bundleCountryCode, bundleMobileNumber)
        val deviceOS = Build.VERSION.SDK_INT.toString()
        val deviceModel = Build.MODEL
        return VerifyAmountModel(
            amountOne, amountTwo, authToken, bundleMobileNumber, appVersion, Constants.APP_CODE,
            deviceOS, deviceModel, bundleCountryCode, fcmId, Constants.USER_TYPE, Constants.LANGUAGE_ENGLISH
        )
    }

    private fun callServiceToVerifyAmount(model: VerifyAmountModel) {
        // call hands back the parsed body, the error body and a Result; any Result other than
        // Failure or Success is ignored.
        RestAdapter.noAuthService.verifyAmount(model).call { service, error, result ->
            when (result) {
                Result.Failure -> showSomethingWrong()
                Result.Success -> {
                    // A non-null data payload means verification passed, and the profile is saved
                    // before the next screen is started.
                    service?.data.let {
                        if (it != null) {
                            saveAndUpdateUserProfileToDB(it)
                            getStoreIdentityValues()
                        } else {
                            // With no data, the server's reason is turned into a message by
                            // getErrorMessage; a missing reason falls back to the generic message.
                            val reason = service?.reason
                            if (reason == null)
                                showSomethingWrong()
                            else
                                this.showNegativeSnackBar(getErrorMessage(reason))
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun getStoreIdentityValues() {
        val intent = Intent(this, StoreIdentityActivity::class.java)
        // The extra under "storeIdentityScreen" passes Constants.STORE_IDENTITY_ADD to the next
        // screen.
        intent.putExtra("storeIdentityScreen", Constants.STORE_IDENTITY_ADD)
        startActivityWithAnimation(intent)
    }
}
