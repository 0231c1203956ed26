/*
 * Shows the merchant's wallet balance and recent transactions, and lets the merchant add money
 * through the Payfort Fort SDK. On creation it refreshes the cached purpose list in Realm when it
 * is stale, and that refresh then starts the wallet fetch; otherwise it fetches the wallet
 * directly. Wallet data fills the adapter together with the purposes read back from Realm. Adding
 * money validates the amount, asks the server for an SDK token, then registers a purchase with the
 * SDK. A successful payment clears the amount and reruns the purpose-then-wallet refresh, while
 * payment results reach the SDK listener through onActivityResult and fortCallback.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.LinearLayoutManager
import android.text.InputFilter

import com.payfort.fort.android.sdk.base.FortSdk
import com.payfort.fort.android.sdk.base.callbacks.FortCallBackManager
import com.payfort.sdk.android.dependancies.base.FortInterfaces
import com.payfort.sdk.android.dependancies.models.FortRequest
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.WalletTransactionsAdapter
import com.raldano.tmmmtmerchant.beautify.DividerItemDecorator
import com.raldano.tmmmtmerchant.db.PurposeDbModel
import com.raldano.tmmmtmerchant.db.PurposeModel
import com.raldano.tmmmtmerchant.db.defaultRealm
import com.raldano.tmmmtmerchant.db.saveAndUpdateToDB
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.helper.DecimalFilter
import com.raldano.tmmmtmerchant.model.FortTokenRequestModel
import com.raldano.tmmmtmerchant.model.FortTokenResponseModel
import com.raldano.tmmmtmerchant.model.Service
import com.raldano.tmmmtmerchant.model.TranscationModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.Lock
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.clear
import com.raldano.tmmmtmerchant.util.configureAppLanguage
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getDrawableById
import com.raldano.tmmmtmerchant.util.getString
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.hideKeyboard
import com.raldano.tmmmtmerchant.util.isEmpty
import com.raldano.tmmmtmerchant.util.logD
import com.raldano.tmmmtmerchant.util.logE
import com.raldano.tmmmtmerchant.util.logI
import com.raldano.tmmmtmerchant.util.merchantPkid
import com.raldano.tmmmtmerchant.util.serviceApi
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.toDouble

import io.realm.RealmList

import kotlinx.android.synthetic.main.fragment_wallet.*

import java.util.ArrayList
import java.util.Calendar
import java.util.Random
import java.util.concurrent.TimeUnit

class WalletActivity : BaseActivity() {

    /**
     * Starts with empty lists; updateUi later replaces both the items and the purpose list before
     * notifying.
     */
    private val recentAdapter = WalletTransactionsAdapter(this, ArrayList(), ArrayList())
    private val refreshLock = Lock()
    /**
     * Checked through isUnlocked before a top-up starts, and handed to the token request's call.
     */
    private val walletLock = Lock()
    /**
     * Created once per activity so that registerCallback and onActivityResult share the same
     * manager, which is how the SDK result reaches the OnTnxProcessed listener.
     */
    private val fortCallback: FortCallBackManager = FortCallBackManager.Factory.create()

    companion object {
        fun newInstance(): WalletActivity {
            return WalletActivity()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_wallet)
        setupActionBar(uiTbWallet)
        setListeners()
        setUpTransactionList()

        // Only one branch fetches the wallet directly, because a successful purpose refresh calls
        // callServiceToUpdateWallet itself; if the purpose request fails, the wallet is not
        // loaded.
        if (canUpdatePurposeList()) {
            callServiceToUpdatePurposeList()
        } else {
            callServiceToUpdateWallet()
        }
    }

    private fun setListeners() {
        uiTvAddMoney.setOnClickListener {
            actionAddMoney()
        }

        //Add Money input filter to decimal
        uiEtAmount.filters = arrayOf<InputFilter>(DecimalFilter())
    }

    private fun actionAddMoney() {
        hideKeyboard()
        // validate runs first, so an invalid amount shows its snackbar even while a token request
        // is in progress.
        if (validate() && walletLock.isUnlocked) {
            getFortSdkToken()
        }
    }

    private fun validate(): Boolean {
        // The empty check comes before parsing; an entry such as 0.5 parses below 1 and is
        // rejected.
        if (uiEtAmount.isEmpty() || uiEtAmount.toDouble() < 1) {
            showNegativeSnackBar(R.string.toast_please_enter_valid_amount, Snackbar.LENGTH_SHORT)
            return false
        }
        return true
    }

    private fun setUpTransactionList() {
        uiRvRecentTransactions.apply {
            layoutManager = LinearLayoutManager(this@WalletActivity)
            addItemDecoration(DividerItemDecorator(getDrawableById(R.drawable.divider_gery), 10))
            isNestedScrollingEnabled = false
            adapter = recentAdapter
        }
    }

    // The cached purposes are refreshed when missing, empty or older than a day
    private fun canUpdatePurposeList(): Boolean {
        // copyFromRealm detaches the record, so it stays readable after use closes the Realm
        // instance.
        val db: PurposeDbModel? = defaultRealm.use {
            it.where(PurposeDbModel::class.java).findFirst().takeIf { it != null && it.isValid }?.run {
                return@run it.copyFromRealm(this)
            }
        }
        val purposeList = db?.purpose
        // A missing record gives 0, so the age check below is also true for it.
        val lastUpdated = db?.lastUpdated ?: 0L

        // Example: a list saved 25 hours ago gives 90,000,000 ms, which is at least 86,400,000 ms
        // (one day), so a refresh is due.
        return purposeList == null || purposeList.isEmpty() ||
                Calendar.getInstance().timeInMillis - lastUpdated >= TimeUnit.DAYS.toMillis(1)
    }

    /**
     * This call reports only the body and a result, with no error response, so failures can only
     * show the generic message.
     */
    private fun callServiceToUpdatePurposeList() = RestAdapter.noAuthService.getAllPurpose().call { service, result ->
        when (result) {
            Result.Success -> service?.data?.let { data ->
                val realmList = RealmList<PurposeModel>().also {
                    it.addAll(data)
                }
                // This timestamp is what canUpdatePurposeList later compares against one day.
                val updatedAt = Calendar.getInstance().timeInMillis
                PurposeDbModel(updatedAt, realmList).saveAndUpdateToDB()
                callServiceToUpdateWallet()
            } ?: showSomethingWrong()
            Result.Failure -> showSomethingWrong()
        }
    }

    private fun callServiceToUpdateWallet() {
        // The merchant's id is appended as the last path segment of the wallet-info endpoint.
        val url = "https://napi.wallet-service.example/api/transaction/walletinfo/" + merchantPkid()

        showProgressDialog(getString(R.string.str_loading))
        serviceApi.getTranscationHistory(url).call { service, errorResponse, result ->
            dismissProgress()
            when (result) {
                Result.Success -> service?.let { updateUi(it) } ?: showSomethingWrong()
                // If a failure carries no error response, nothing is shown.
                Result.Failure -> errorResponse?.handle(this)
            }
        }
    }

    private fun updateUi(walletModel: Service<TranscationModel>) {
        // Reads Realm again rather than reusing earlier data, so it picks up the list just saved
        // by callServiceToUpdatePurposeList.
        val purposeList = defaultRealm.use {
            it.where(PurposeDbModel::class.java).findFirst().takeIf { it != null && it.isValid }?.run {
                return@run it.copyFromRealm(this).purpose
            }
        }
        uiTvAmount.text = walletModel.data?.curwaltbal.toString()
        recentAdapter.apply {
            items = walletModel.data?.history!!
            // Falls back to an empty list when no valid cached record exists.
            this.purposeList = purposeList ?: ArrayList()
            notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forward the result to the Payfort callback manager
        fortCallback.onActivityResult(requestCode, resultCode, data);
        // The language is reapplied after every forwarded result, matching the onSuccess path.
        configureAppLanguage()
    }

    private fun getFortSdkToken() {
        // The amount is sent as the raw text from the field, and the device id comes from the SDK.
        val request = FortTokenRequestModel(merchantPkid(), FortSdk.getDeviceId(this), uiEtAmount.getString())
        serviceApi.getFortSdkToken(request).call(walletLock) { service, errorResponse, result ->
            when (result) {
                // A success without token data shows the generic error instead of opening the
                // payment screen.
                Result.Success -> service?.data?.let {
                    invokeFortSDK(it)
                } ?: showSomethingWrong()
                Result.Failure -> errorResponse?.handle(this)
            }
        }
    }

    private fun invokeFortSDK(fortTokenResponseModel: FortTokenResponseModel) {
        // The request code is random in the range 1 to 5000; fortCallback routes the SDK's
        // activity result back to the listener below.
        FortSdk.getInstance().registerCallback(this, createRequest(fortTokenResponseModel), getPayfortEnvironment(),
                Random().nextInt(5000) + 1, fortCallback, true, object : FortInterfaces.OnTnxProcessed {
            override fun onSuccess(request: Map<String, Any>?, response: Map<String, Any>?) {
                configureAppLanguage()
                logI("FortSdkCB: Success")
                uiEtAmount.clear()
                // Reruns the whole refresh chain, so the purposes are refetched regardless of
                // their age, and then the new balance is loaded.
                callServiceToUpdatePurposeList()
            }

            override fun onFailure(request: Map<String, Any>?, response: Map<String, Any>?) {
                // Failure and cancel only log, so the entered amount stays in the field for
                // another try.
                logE("FortSdkCB: failure")
            }

            override fun onCancel(request: Map<String, Any>?, response: Map<String, Any>?) {
                logD("FortSdkCB: cancelled")
            }
        })
    }

    /**
     * Builds the purchase request from the server token response and the amount currently in the
     * field. Example of the amount conversion: 25.5 becomes 2550 after multiplying by 100, and
     * 12.345 gives 1234.5, which Math.round turns into 1235.
     */
    private fun createRequest(fortTokenResponseModel: FortTokenResponseModel): FortRequest {
        // Amount is sent in minor units
        val requestMap = mapOf(
                "command" to "PURCHASE",
                "customer_email" to fortTokenResponseModel.customerEmail,
                "currency" to "SAR",
                "amount" to Math.round(uiEtAmount.getString().toDouble() * 100).toString(),
                "language" to "en",
                "merchant_reference" to fortTokenResponseModel.merchantReference,
                "sdk_token" to fortTokenResponseModel.sdkToken
        )

        val fortRequest = FortRequest()
        fortRequest.requestMap = requestMap
        fortRequest.showResponsePage = true
        return fortRequest
    }

    private fun getPayfortEnvironment(): String = if ("live" == "live")
        "https://checkout.payfort.com"
    else
        "https://sbcheckout.payfort.com"
}
