/*
 * Builds the store settings screen: on create it shows a store link built from the saved store
 * code, or logs out when that code is empty, then requests the wallet balance and wires the click
 * listeners. On every resume it fetches the store profile by that same code and saves it to the
 * local database. Most settings rows have two clickable views, a row and its description, and both
 * open the same screen. Sharing reads the store id from the locally saved profile, so it relies on
 * a profile having been stored by an earlier fetch.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.getStoreProfileFromDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateStoreProfileToDB
import com.raldano.tmmmtmerchant.db.StoreProfileDbModel
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.model.WalletModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.logout
import com.raldano.tmmmtmerchant.util.merchantPkid
import com.raldano.tmmmtmerchant.util.serviceApi
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.formatDecimal
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_store_settings.*

class StoreSettingActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_settings)
        setupActionBar(uiTbStoreSettings)
        setUpUi()
        // The wallet request runs only on creation, not on resume, so coming back from the wallet
        // or commission screens does not refresh the balance shown here.
        callServiceToUpdateWallet()
        setListener()
    }

    private fun setUpUi() {
        // An empty saved store code sends the user to logout, and the link label is left unset.
        if (this@StoreSettingActivity.getPreferenceManager().storeCode != "")
            uiTvStoreLink.text =
                Constants.STORE_CODE_LINK + this@StoreSettingActivity.getPreferenceManager().storeCode
        else
            this@StoreSettingActivity.logout()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first, so the saved profile is fetched again after
        // returning from any editor screen; no progress dialog is shown for this request.
        callServiceToStoreProfile()

    }

    private fun setListener() {
        // Each listener pair below, a row and its description text, calls the same method, so
        // either view opens the same screen.
        uiStoreCategory.setOnClickListener {
            getCategoriesIdentityValues()
        }

        uiTvStoreCategoryDescription.setOnClickListener {
            getCategoriesIdentityValues()
        }

        uiStoreIdentity.setOnClickListener {

            getStoreIdentityValues()

        }

        uiTvStoreIdentityDescription.setOnClickListener {

            getStoreIdentityValues()

        }
        uiClWorkTime.setOnClickListener {
            getWorkTimeIdentityValues()
        }

        uiTvWorkTimeDescription.setOnClickListener {
            getWorkTimeIdentityValues()
        }
        uiTvWalletsTranscation.setOnClickListener {
            this@StoreSettingActivity.startActivityWithAnimation(WalletActivity::class.java)
        }
        uiTvWalletTranscation.setOnClickListener {
            this@StoreSettingActivity.startActivityWithAnimation(WalletActivity::class.java)
        }
        uiClStoreLocation.setOnClickListener {
            getMapIdentityValues()
        }

        uiTvStoreLocationDescription.setOnClickListener {
            getMapIdentityValues()
        }
        // Tapping the link label opens a share chooser rather than the link itself.
        uiTvStoreLink.setOnClickListener {
            actionStore()
        }
        uiTvPayCommisionDescrition.setOnClickListener {
            this@StoreSettingActivity.startActivityWithAnimation(PayComissionActivity::class.java)
        }
        uiTvPayCommision.setOnClickListener {
            this@StoreSettingActivity.startActivityWithAnimation(PayComissionActivity::class.java)
        }
    }

    private fun actionStore() {

        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.msg_download_sthat))
        shareIntent.putExtra(
            Intent.EXTRA_TEXT,
            getShareMessage()
        )
        startActivity(Intent.createChooser(shareIntent, getString(R.string.str_share_using)))
    }

    // The label in setUpUi appends the saved store code, but this message appends the id of the
    // locally saved profile.
    private fun getShareMessage() =
        getString(R.string.msg_download_sthat) + '\n' +
                Constants.STORE_CODE_LINK + getStoreProfileFromDB()?.id

    // Each of these launchers sends one fixed Constants value under a key named for its target
    // screen.
    private fun getStoreIdentityValues() {
        val intent = Intent(this@StoreSettingActivity, StoreIdentityActivity::class.java)
        intent.putExtra("storeIdentityScreen", Constants.STORE_IDENTITY_EDIT)
        this@StoreSettingActivity.startActivityWithAnimation(intent)
    }

    private fun getMapIdentityValues() {
        val intent = Intent(this@StoreSettingActivity, StoreLocationActivity::class.java)
        intent.putExtra("mapIdentityScreen", Constants.STORE_MAP_IDENTITY)
        this@StoreSettingActivity.startActivityWithAnimation(intent)
    }

    private fun getWorkTimeIdentityValues() {
        val intent = Intent(this@StoreSettingActivity, WorkTimeActivity::class.java)
        intent.putExtra("workTimeIdentityScreen", Constants.STORE_WORK_TIME_IDENTITY)
        this@StoreSettingActivity.startActivityWithAnimation(intent)
    }

    private fun getCategoriesIdentityValues() {
        val intent = Intent(this@StoreSettingActivity, CategoriesActivity::class.java)
        intent.putExtra("categoriesIdentityScreen", Constants.STORE_CATEGORIES_IDENTITY)
        this@StoreSettingActivity.startActivityWithAnimation(intent)
    }

    private fun callServiceToUpdateWallet() {
        // The dialog is dismissed at the top of the callback, before the result is checked, so it
        // closes on success and on failure alike.
        this@StoreSettingActivity.showProgressDialog(getString(R.string.str_loading))
        serviceApi.getWalletDetails(merchantPkid()).call { response: WalletModel?, errorResponse: ErrorResponse?, result: Result ->
            this@StoreSettingActivity.dismissProgress()
            when (result) {
                Result.Success -> {
                    if (response != null) {
                        // A null wallet or a null balance both show "0"; the elvis fallback
                        // applies only when formatDecimal itself returns null.
                        uiTvWalletBalance.text =
                            if (response.wallet?.balance != null) response.wallet?.balance?.formatDecimal()
                                ?: "0" else "0"
                    } else {
                        this@StoreSettingActivity.showSomethingWrong()
                    }
                }
                Result.Failure -> {
                    errorResponse?.handle(this@StoreSettingActivity)
                }
            }

        }
    }

    private fun callServiceToStoreProfile() {
        val storeCode = this@StoreSettingActivity.getPreferenceManager().storeCode


        // The profile comes from the unauthenticated service and is looked up by the saved store
        // code, whereas the wallet call uses the merchant id.
        RestAdapter.noAuthService
            .getRestaurantProfile(
                storeCode
            ).call { response, errorResponse, result ->

                when (result) {

                    Result.Success -> {
                        // A successful call with a null body is ignored without any message,
                        // unlike the wallet call, which shows an error in that case.
                        response?.let { storeProfileDbModel: StoreProfileDbModel ->
                            saveAndUpdateStoreProfileToDB(
                                storeProfileDbModel
                            )
                        }
                    }
                    Result.Failure -> {

                        // Failure shows a generic message here instead of passing the error
                        // response to handle.
                        this@StoreSettingActivity.showSomethingWrong()
                    }
                }
            }

    }


}
