/*
 * Signs a merchant in by phone number and a one-time code. The user picks a country code and types
 * a number, the activity requests a code, and it verifies the code as soon as four digits are
 * entered. getData fills selectedCountryCode and userMobileNumber when a code is requested, and
 * verification, activation and registration reuse those values, so a successful generate call has
 * to come first. If the verify response carries user data, the profile is saved and the user goes
 * to store setup or to home. Otherwise the response reason chooses between registration,
 * activation or an invalid-code message.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatSpinner
import android.support.v7.widget.AppCompatTextView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import com.google.firebase.iid.FirebaseInstanceId
import com.onesignal.OneSignal
import com.raldano.tmmmtmerchant.BuildConfig
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.StoreMobileNumberAndCountryCodeModel
import com.raldano.tmmmtmerchant.db.UserDbModel
import com.raldano.tmmmtmerchant.db.createDummyRealmObjectsIfNull
import com.raldano.tmmmtmerchant.db.saveAndUpdateMobileNumberToDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateUserProfileToDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.manager.PreferenceManager
import com.raldano.tmmmtmerchant.model.GenerateOtpModel
import com.raldano.tmmmtmerchant.model.VerifyOTPModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.afterTextChangeListener
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.generateAuthToken
import com.raldano.tmmmtmerchant.util.getDeviceInfo
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.goneV
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.hideKeyboard
import com.raldano.tmmmtmerchant.util.showError
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showPositiveSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.util.visibleV
import com.raldano.tmmmtmerchant.util.circleReveal
import com.raldano.tmmmtmerchant.util.getString
import com.raldano.tmmmtmerchant.warehouse.Constants

class AuthenticationActivity : BaseActivity() {

    /**
     * Both are assigned only in getData, and reading either before the first code request throws
     * because they are lateinit.
     */
    private lateinit var selectedCountryCode: String
    private lateinit var userMobileNumber: String

    companion object {
        /**
         * Reason codes compared with the verify response: ERROR_REGISTERED opens
         * ActivationActivity, ERROR_USER_NOT_REGISTERED opens the create-account dialog.
         */
        private const val ERROR_REGISTERED = "1006"
        private const val ERROR_USER_NOT_REGISTERED = "1001"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_mobile_number_new)
        createDummyRealmObjectsIfNull()
        val uiBtnProceed = findViewById<Button>(R.id.uiBtnProceed)
        uiBtnProceed.circleReveal()
        setupCountryCodeSpinner()
        setListeners()
    }

    private fun setListeners() {
        findViewById<Button>(R.id.uiBtnProceed).setOnClickListener { actionProceed() }
        findViewById<AppCompatTextView>(R.id.uiTvResendOtp).setOnClickListener { actionResendOtp() }
        val uiEtOtpp = findViewById<EditText>(R.id.uiEtOtpp)
        // Verify automatically once the full 4-digit code has been entered
        uiEtOtpp.afterTextChangeListener {
            // This fires every time the length comes back to 4, for example after deleting and
            // retyping the last digit, so each such edit sends another verify request.
            if (it.length == 4) {
                callServiceToVerifyOTP(getVerifyOTPData())
                hideKeyboard()
            }
        }
    }

    private fun setupCountryCodeSpinner() {
        val codeSpinner = findViewById<AppCompatSpinner>(R.id.uiSpCountryCode)
        val adapter = ArrayAdapter(this,
                android.R.layout.simple_spinner_item, resources.getStringArray(R.array.country_codes))
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        codeSpinner.adapter = adapter
    }

    private fun actionProceed() {
        if (validate()) {
            val uiBtnProceed = findViewById<Button>(R.id.uiBtnProceed)
            // Only the send label starts a request. After a successful request the label changes
            // to the verification text and the button is hidden, so it is never pressed in that
            // state.
            when (uiBtnProceed.text) {
                getString(R.string.str_send) -> callServiceToGenerateOtp()
            }
        }
    }

    private fun actionResendOtp() {
        val uiEtOtpp = findViewById<EditText>(R.id.uiEtOtpp)
        // Clearing leaves a length of 0, so the text listener does not resubmit the old code.
        // generateOtp then calls getData again, so it re-reads the spinner and the number field,
        // and any edits replace the stored values.
        uiEtOtpp.text.clear()
        callServiceToGenerateOtp()
    }

    private fun validate(): Boolean {
        val uiEtMobileNumber = findViewById<AppCompatEditText>(R.id.uiEtMobileNumber)
        // Only a minimum length of 7 characters is checked. Whatever showError returns becomes the
        // result of validate.
        if (uiEtMobileNumber.text.length < 7) {
            return uiEtMobileNumber.showError(getString(R.string.error_invalid_mobile_number))
        }
        return true
    }

    private fun callServiceToGenerateOtp() {
        getData()
        showProgressDialog()
        // The number is sent as "00" followed by the code without "+" and then the number, so
        // "+44" and "7123456" become "00447123456".
        RestAdapter.noAuthService.generateOtp(GenerateOtpModel("00$selectedCountryCode$userMobileNumber")).call { response, error, result ->
            dismissProgress()
            when (result) {
                Result.Success -> {
                    // A success that carries no response body leaves the screen unchanged.
                    response?.let {
                        // The screen switches to code entry: the button is relabelled and hidden,
                        // and the code field and resend link appear.
                        findViewById<Button>(R.id.uiBtnProceed).text = getString(R.string.str_verification_code)
                        val uiEtOtpp = findViewById<EditText>(R.id.uiEtOtpp)
                        val uiTvResendOtp = findViewById<AppCompatTextView>(R.id.uiTvResendOtp)
                        visibleV(uiEtOtpp, uiTvResendOtp)
                        val uiBtnProceed = findViewById<Button>(R.id.uiBtnProceed)
                        goneV(uiBtnProceed)
                        showPositiveSnackBar(R.string.str_verification_code)
                        uiEtOtpp.requestFocus()
                    }
                }
                Result.Failure -> error.handle(this)
            }
        }
    }

    private fun getData() {
        val spnr = findViewById<AppCompatSpinner>(R.id.uiSpCountryCode)
        // Every "+" is removed, so "+44" becomes "44". The cast relies on the adapter from
        // setupCountryCodeSpinner holding strings.
        selectedCountryCode = (spnr.selectedItem as String).replace(Regex("[+]"), "")
        userMobileNumber = findViewById<AppCompatEditText>(R.id.uiEtMobileNumber).getString()
    }

    private fun getVerifyOTPData(): VerifyOTPModel {
        // The "+" is added back for verification, unlike the "00" form used when generating the
        // code.
        val countryCode = "+$selectedCountryCode"
        val authKey = generateAuthToken(selectedCountryCode, userMobileNumber)
        val mobile = userMobileNumber
        val notificationToken = FirebaseInstanceId.getInstance().token
        val registeredOS = Build.VERSION.SDK_INT.toString()
        val deviceInfo = getDeviceInfo()
        val buildVersion = BuildConfig.VERSION_CODE
        val otp = findViewById<EditText>(R.id.uiEtOtpp).getString()
        val oneSignalId = OneSignal.getPermissionSubscriptionState().subscriptionStatus.userId

        return VerifyOTPModel(mobile, authKey, notificationToken, Constants.USER_TYPE, Constants.APP_CODE,
                registeredOS, deviceInfo, buildVersion.toString(), "", countryCode, otp,0,oneSignalId)
    }

    private fun callServiceToVerifyOTP(verifyOTPModel: VerifyOTPModel) {
        showProgressDialog()
        RestAdapter.noAuthService.verifyOTP(verifyOTPModel).call { response, _, result ->
            dismissProgress()
            when (result) {
                Result.Success -> {
                    // These three checks are independent. A response without data shows the
                    // invalid-OTP snackbar unless its reason sends the user to registration or
                    // activation.
                    response?.data?.let {
                        handleVerifyOtpSuccessResponse(it)
                    }
                    if (response?.data == null) {
                        if (response?.reason == ERROR_USER_NOT_REGISTERED) {
                            showNewUserDialog(getMobileNumber())
                        } else if (response?.reason != ERROR_REGISTERED) {
                            showNegativeSnackBar(R.string.str_invalid_otp)
                        }
                    }
                    // This check runs even when data is present, so a response with both data and
                    // this reason starts the next screen and also ActivationActivity.
                    if (response?.reason == ERROR_REGISTERED) {
                        goToActivationActivity()
                    }
                }
                // The error value is ignored here, and only a generic message is shown.
                Result.Failure -> showSomethingWrong()

            }
        }
    }

    private fun handleVerifyOtpSuccessResponse(userModel: UserDbModel) {
        saveAndUpdateUserProfileToDB(userModel)
        // A missing restaurant code id opens store setup in add mode. This activity is not
        // finished, so back returns to it.
        if (userModel.restaurantCode?._id == null) {
            val intent = Intent(this, StoreIdentityActivity::class.java)
            intent.putExtra("storeIdentityScreen", Constants.STORE_IDENTITY_ADD)
            this.startActivityWithAnimation(intent)
        } else {
            // The store code is saved before HomeActivity starts, and this activity is then
            // finished.
            this.getPreferenceManager().saveStoreCode(userModel.restaurantCode?._id ?:"")
            this.startActivityWithAnimation(HomeActivity::class.java)
            finish()
        }
    }

    private fun goToActivationActivity() {
        val intent = Intent(this, ActivationActivity::class.java)
        // ActivationActivity receives the code with "+", while RegisterActivity receives it
        // without.
        intent.putExtra("countryCode", "+$selectedCountryCode")
        intent.putExtra("mobileNumber", userMobileNumber)
        this.startActivityWithAnimation(intent)
    }

    private fun getMobileNumber(): StoreMobileNumberAndCountryCodeModel {
        return StoreMobileNumberAndCountryCodeModel(selectedCountryCode, userMobileNumber)
    }

    private fun showNewUserDialog(storeMobileNumberAndCountryCodeModel: StoreMobileNumberAndCountryCodeModel) {
       // The version code and the mobile number are saved before the dialog appears, so both stay
       // stored even if the user cancels.
       PreferenceManager.get().setLastUpdatedAppVersion(BuildConfig.VERSION_CODE)
        val intent = Intent(this, RegisterActivity::class.java)
        intent.putExtra("countryCode", selectedCountryCode)
        intent.putExtra("mobileNumber", userMobileNumber)
        saveAndUpdateMobileNumberToDB(storeMobileNumberAndCountryCodeModel)
        AlertDialog.Builder(this)
                .setIcon(R.mipmap.ic_launcher)
                .setTitle(R.string.str_create_new_account)
                .setMessage(R.string.msg_create_new_account)
                .setPositiveButton(R.string.str_ok) { _, _ ->
                    this.startActivityWithAnimation(intent)
                }
                .setNegativeButton(R.string.str_cancel, null)
                .show()
    }
}
