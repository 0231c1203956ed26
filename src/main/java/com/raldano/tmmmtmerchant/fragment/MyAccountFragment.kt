/*
 * Shows the merchant's account screen: the name and mobile number from the locally stored profile,
 * a fixed version label, and rows that open other activities, external links, app sharing, a
 * support call, logout and profile editing. onViewCreated fills the text views first and then
 * wires the click listeners. The profile object is read from the database once, when the fragment
 * instance is created, and is used both for the display and for the profile update request. Logout
 * and profile update each send a RestAdapter request whose callback receives a Result. Logout
 * clears local data only after the server reports success, while editing changes the name on
 * screen before the request and writes to the database only on success.
 */
package com.raldano.tmmmtmerchant.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v4.app.ActivityCompat
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.TextView
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.AuthenticationActivity
import com.raldano.tmmmtmerchant.activity.ChatSupportActivity
import com.raldano.tmmmtmerchant.activity.OtherOptionsActivity
import com.raldano.tmmmtmerchant.activity.PayComissionActivity
import com.raldano.tmmmtmerchant.activity.PriceCardActivity
import com.raldano.tmmmtmerchant.activity.StoreSettingActivity
import com.raldano.tmmmtmerchant.activity.UploadMissingDocumentsActivity
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.db.updateUserProfileToDB
import com.raldano.tmmmtmerchant.db.deleteAllObjectsFromDB
import com.raldano.tmmmtmerchant.dialog.ProfileEditDialogFragment
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.model.Service
import com.raldano.tmmmtmerchant.model.UpdatedUserProfileModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.TAG
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.merchantPkid
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.warehouse.Constants
import org.jetbrains.anko.alert
import sa.raldano.pushservice.manager.SocketManager
import org.jetbrains.anko.toast

@SuppressLint("SetTextI18n")
class MyAccountFragment : BaseFragment() {

    /**
     * Read once at construction and never re-read in this class. If it is null, both text views
     * are set to null and the update request sends the text "null" as the id, because a null
     * receiver's toString() yields "null".
     */
    private var userModel = getUserProfileFromDB()

    /**
     * Every helper dereferences view with !!, so this must run only once the fragment's view
     * exists. The profile text is filled before the listeners are attached.
     */
    override fun onViewCreated(view: View) {
        getMerchantDetails()
        setUpUi()
        setListener()
    }

    private fun getMerchantDetails() {
        view!!.findViewById<TextView>(R.id.uiMerchantName).text = userModel?.name
        view!!.findViewById<TextView>(R.id.uiMerchantMobileNumber).text = userModel?.mobile
    }

    private fun setUpUi() {
        // The version label is a fixed literal, so it changes only when this string is edited.
        view!!.findViewById<TextView>(R.id.uiTvVersion).text = "V: 2.1.34(34)"
    }

    private val twitterURL = "https://twitter.com/examplestore"
    private val instagramURL = "https://www.instagram.com/examplestore"
    private val webURL = "https://examplestore.example"

    /**
     * Navigation rows start their screens through startActivityWithAnimation on the host activity.
     * The link, share, call, logout and edit rows call local methods instead.
     */
    private fun setListener() {
        view!!.findViewById<AppCompatImageView>(R.id.UiIvWeb).setOnClickListener {
            redirectToSocialMedia(webURL)
        }

        view!!.findViewById<AppCompatImageView>(R.id.UiIvInstagram).setOnClickListener {
            redirectToSocialMedia(instagramURL)
        }

        view!!.findViewById<AppCompatImageView>(R.id.UiIvTwitter).setOnClickListener {
            redirectToSocialMedia(twitterURL)
        }

        view!!.findViewById<TextView>(R.id.UiTvShareApp).setOnClickListener {
            shareApp()
        }

        view!!.findViewById<TextView>(R.id.UiTvSupportMobileNumber).setOnClickListener { actionCall() }

        view!!.findViewById<TextView>(R.id.UiTvOtherOption).setOnClickListener { requireActivity().startActivityWithAnimation(OtherOptionsActivity::class.java) }

        view!!.findViewById<TextView>(R.id.UiTvPriceCard).setOnClickListener { requireActivity().startActivityWithAnimation(PriceCardActivity::class.java) }

        view!!.findViewById<TextView>(R.id.UiTvAddDocuments).setOnClickListener { requireActivity().startActivityWithAnimation(UploadMissingDocumentsActivity::class.java) }

        view!!.findViewById<TextView>(R.id.UiTvPayCommision).setOnClickListener { requireActivity().startActivityWithAnimation(PayComissionActivity::class.java) }

        view!!.findViewById<TextView>(R.id.UiTvStoreSettings).setOnClickListener { requireActivity().startActivityWithAnimation(StoreSettingActivity::class.java) }

        view!!.findViewById<TextView>(R.id.uiTvLogout).setOnClickListener { actionLogout() }

        view!!.findViewById<TextView>(R.id.uiTvEdit).setOnClickListener { actionEditProfile() }

        view!!.findViewById<TextView>(R.id.UiTvCustomerSupport).setOnClickListener { requireActivity().startActivityWithAnimation(ChatSupportActivity::class.java) }
    }

    /**
     * The server request starts only from the positive button. The negative button closes the
     * dialog and does nothing else.
     */
    private fun actionLogout() {
        activity?.alert {
            message = getString(R.string.msg_are_you_sure)
            positiveButton(R.string.str_logout) { callServiceToLogout() }
            negativeButton(R.string.str_no) {}
        }?.show()
    }

    fun callServiceToLogout() {
        // The answer goes to this activity even if the fragment has been replaced meanwhile.
        val activity = requireActivity()
        activity.showProgressDialog()
        // The session id is read again from the database here rather than taken from userModel.
        // The progress dialog is dismissed before the result is examined. A Success whose status
        // differs from STATUS_SUCCESS leaves the user logged in and shows nothing.
        RestAdapter.noAuthService.setChefLogout(merchantPkid(), getUserProfileFromDB()?.sessionId).call { service: Service<out Any>?, response: ErrorResponse?, result: Result ->
            activity.dismissProgress()
            when (result) {
                Result.Success -> {
                    if (service?.status == Constants.STATUS_SUCCESS) {
                        logout(activity)
                    }
                }
                Result.Failure -> response.handle(activity)
            }
        }
    }
    private fun logout(activity: Activity) {
        // Stored data and the push socket's settings are cleared before the authentication screen opens, and this activity is then
        // finished so Back cannot return to it.
        deleteAllObjectsFromDB()
        SocketManager.clearData()
        activity.startActivityWithAnimation(AuthenticationActivity::class.java)
        activity.finish()
    }

    /**
     * CATEGORY_BROWSABLE limits the match to activities declared browsable. If none matches,
     * startActivity throws and the exception is only printed, so the tap has no visible effect.
     */
    private fun redirectToSocialMedia(url: String) {
        try {
            val webpage = Intent()
            webpage.action = Intent.ACTION_VIEW
            webpage.addCategory(Intent.CATEGORY_BROWSABLE)
            webpage.data = Uri.parse(url)
            startActivity(webpage)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun shareApp() {
        try {
            val sharingIntent = Intent(Intent.ACTION_SEND)
            sharingIntent.type = "text/plain"
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
            // The shared text is a newline, the app name and two newlines, followed by the store
            // link and a space and a newline.
            val shareMessage = ("\n" + getString(R.string.app_name) + "\n\n")
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareMessage + "https://play.google.com/store/apps/details?id=com.example.store" + " \n")
            // The chooser asks the user to pick a target each time, even if a default app is set
            // for ACTION_SEND.
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.str_share_link)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun actionCall() {
        try {
            val call = Intent(Intent.ACTION_CALL)
            // The support number comes from a string resource, so changing it needs no code change
            // here.
            call.data = Uri.parse("tel:" + activity?.getString(R.string.call_menu_help_no))
            // Without the CALL_PHONE permission the call is silently skipped
            if (ActivityCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.CALL_PHONE
                    ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
            startActivity(call)
        } catch (e: Exception) {
            // Any exception raised while building or starting the call shows a generic failure
            // toast instead of crashing.
            requireActivity().toast(getString(R.string.str_failed))
        }
    }

    /**
     * These fields hold the values from the most recent dialog submission.
     * callServiceToUpdateProfile asserts them non-null, so they must be set before it runs.
     */
    var updatedMerchantName: String? = null
    var updatedMerchantEmail: String? = null
    private fun actionEditProfile() {
        ProfileEditDialogFragment.newInstance { name: String, email: String ->
            view!!.findViewById<TextView>(R.id.uiMerchantName).text = name
            updatedMerchantName = name
            updatedMerchantEmail = email
            callServiceToUpdateProfile()
        }.show(fragmentManager, ProfileEditDialogFragment.TAG)
    }

    private fun callServiceToUpdateProfile() {
        // A failure is shown on this activity even if the fragment has been replaced meanwhile.
        val activity = requireActivity()
        // Both the name and the email are read from the fields when the request is built.
        RestAdapter.serviceApi.updatedProfile(userModel?.pkid.toString(), updatedMerchantName!!, updatedMerchantEmail!!).call { service: Service<UpdatedUserProfileModel>?, response: ErrorResponse?, result: Result ->
            when (result) {
                Result.Success -> {
                    // Nothing is stored when the call succeeds with a null body. The fields are
                    // read again when the reply arrives, so if a second edit lands before the
                    // first reply, the first reply stores the second edit's values.
                    if (service != null)
                        updateUserProfileToDB {
                            this.name = updatedMerchantName
                            this.email = updatedMerchantEmail
                        }
                }
                Result.Failure -> response.handle(activity)
            }
        }
    }


    /**
     * Returns the layout resource used for this fragment's view.
     */
    override fun onCreateView(): Int {
        return R.layout.activity_myaccount
    }

    companion object {
        /**
         * Creates the fragment with no arguments, because all of its data comes from the database.
         */
        fun newInstance(): MyAccountFragment {
            return MyAccountFragment()
        }
    }
}
