/*
 * Lets a merchant enter or edit a store's identity: Arabic and English names, delivery cost, a VAT
 * flag, a logo and a wallpaper. The intent extra picks a mode, and from then on the label of the
 * proceed button works as the state, so each tap routes by what that label currently says. Picked
 * images travel from the attachment dialog through PictureManager into onActivityResult and
 * showImages, which record them in updatedStoreLogo and updatedStoreWallpaper for validation and
 * upload. In add mode the store code is checked with the server, the profile is saved locally and
 * CategoriesActivity opens; in edit mode a multipart update is sent and the screen finishes on
 * success.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.StoreProfileDbModel
import com.raldano.tmmmtmerchant.db.getStoreProfileFromDB
import com.raldano.tmmmtmerchant.db.saveAndUpdateStoreProfileToDB
import com.raldano.tmmmtmerchant.dialog.ChatAttachmentTypeDialogFragment
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.manager.PictureManager
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.model.Service
import com.raldano.tmmmtmerchant.model.StoreIdentityModel
import com.raldano.tmmmtmerchant.model.VatModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.createStoreMultipart
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.TAG
import com.raldano.tmmmtmerchant.util.gone
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.hideKeyboard
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.util.toEditable
import com.raldano.tmmmtmerchant.util.toJson
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.util.getString
import com.raldano.tmmmtmerchant.warehouse.Constants

import kotlinx.android.synthetic.main.activity_store_identity.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Screen for a store's identity; the button label (next, edit or save) decides what actionProceed
 * does, and the two updated image fields carry picker results into validation and upload.
 */
@Suppress("MoveLambdaOutsideParentheses", "MemberVisibilityCanBePrivate")
class StoreIdentityActivity : BaseActivity() {

    companion object {
        private const val BUCKET_SHORT_URL = "s3-eu-west-1"
        /**
         * Kept as strings so they can go straight into the label text and are turned into an Int
         * with toInt() only when the profile or VatModel is built.
         */
        private const val VAT_ZERO_PERCENTAGE = "0"
        private const val VAT_FIVE_PERCENTAGE = "5"
        /**
         * Request codes passed to PermissionManager, one for camera plus storage and one for
         * storage alone.
         */
        private const val REQ_PERMISSION_CAMERA = 3300
        private const val REQ_PERMISSION_EXTERNAL_STORAGE = 3355
        /**
         * Each tag both selects the image in deleteLogo and names the multipart part in
         * updateStoreIdentity.
         */
        private const val TAG_FOR_LOGO = "logo"
        private const val TAG_FOR_PICTURE = "picture"
    }

    private var pictureManager: PictureManager? = null
    /**
     * Stays 0 when the extra is absent, and 0 then falls to the else branch of setUpUI.
     */
    private var storeIdentityValue: Int? = null
    private val permissionManager: PermissionManager by lazy { PermissionManager(this) }
    /**
     * Read once when the activity object is built and used only to fill the edit view;
     * getStoreIdentityValues reads its own copy from the database.
     */
    private var storeProfileDbModel: StoreProfileDbModel? = getStoreProfileFromDB()
    /**
     * Holds a local picker path or a bucket URL; null means no logo, and validation refuses to go
     * on until one is set again.
     */
    private var updatedStoreLogo: String? = null
    /**
     * Null or empty means no wallpaper to upload; the wallpaper is optional in both validations.
     */
    private var updatedStoreWallpaper: String? = null
    private var updatedStoreId: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_identity)
        val toolbar = findViewById<Toolbar>(R.id.uiTbStoreIdentity)
        setupActionBar(toolbar)
        getBundleValues()
        setUpUI()
        // Made after setUpUI, which is fine because the listeners set there reach pictureManager
        // only when tapped.
        pictureManager = PictureManager(this)
        setListener()
    }

    private fun getBundleValues() {
        intent?.let {
            storeIdentityValue = it.getIntExtra("storeIdentityScreen", 0)
        }
    }

    /**
     * The else branch only wires the image taps and leaves the button label as the layout has it,
     * so actionProceed then matches no case.
     */
    private fun setUpUI() {
        // 10 opens the new-store flow, 20 shows the existing profile for editing
        when (storeIdentityValue) {
            Constants.STORE_IDENTITY_ADD -> {
                storeIdentityNext()
            }

            Constants.STORE_IDENTITY_EDIT -> {
                storeIdentityEdit()
            }

            else -> {
                storeIdentitySave()
            }
        }
    }

    /**
     * Fills the form read-only from the stored profile; actionEdit later unlocks it and turns the
     * label into save.
     */
    private fun storeIdentityEdit() {
        tvUiStoreIdentityNext.text = getString(R.string.str_edit)
        uiEtStoreId.text = storeProfileDbModel?.id?.toEditable()
        storeProfileDbModel?.vat?.isVatIncluded?.let {
            if (it) {
                uiCbVat.isChecked = true
            }
        }
        uiTvVatPercentage.text = "${storeProfileDbModel?.vat?.percent}%"
        uiEtStoreNameArabic.text = storeProfileDbModel?.storeNameArabic?.toEditable()
        uiEtStoreNameEnglish.text = storeProfileDbModel?.storeNameEnglish?.toEditable()
        uiEtDeliveryCost.text = storeProfileDbModel?.fixedDeliveryCost.toString().toEditable()
        // Passing the full bucket URL through showImages puts it into updatedStoreLogo, so
        // isBucketURL later sees it and the logo is not uploaded again unless the user picks a new
        // one.
        showImages(Constants.REQUEST_CODE_STORE_LOGO, "https://s3-eu-west-1.amazonaws.com/sample-bucket-small/${storeProfileDbModel?.storeLogo}")
        showImages(Constants.REQUEST_CODE_WALLPAPER, "https://s3-eu-west-1.amazonaws.com/sample-bucket/${storeProfileDbModel?.storeWallpaper}")
        uiEtStoreId.isEnabled = false
        uiEtStoreNameArabic.isEnabled = false
        uiEtStoreNameEnglish.isEnabled = false
        uiEtDeliveryCost.isEnabled = false
        uiCbVat.isEnabled = false
        uiTvAddLogo.gone()
        uiTvAddWallpaper.gone()
    }


    private fun storeIdentitySave() {
        uiIvStoreLogo.setOnClickListener {
            showAttachmentsDialog(Constants.REQUEST_CODE_STORE_LOGO)
        }
        uiIvStoreWallpaper.setOnClickListener {
            showAttachmentsDialog(Constants.REQUEST_CODE_WALLPAPER)
        }
    }


    private fun storeIdentityNext() {
        tvUiStoreIdentityNext.text = getString(R.string.str_next)
        uiIvStoreLogo.setOnClickListener {
            showAttachmentsDialog(Constants.REQUEST_CODE_STORE_LOGO)
        }
        uiIvStoreWallpaper.setOnClickListener {
            showAttachmentsDialog(Constants.REQUEST_CODE_WALLPAPER)
        }
    }


    /**
     * The VAT checkbox only changes the shown percentage here; the value sent is read again from
     * the checkbox when saving.
     */
    private fun setListener() {
        tvUiStoreIdentityNext.setOnClickListener {
            actionProceed()
        }
        uiCbVat.setOnClickListener {
            val vatPercent =
                if (uiCbVat.isChecked) VAT_FIVE_PERCENTAGE else VAT_ZERO_PERCENTAGE
            uiTvVatPercentage.text = "${vatPercent}%"
        }
    }

    /**
     * Add flow: next leads to the store-code check. Edit flow: edit unlocks the form and sets
     * save; save validates, sets edit again and sends the update.
     */
    private fun actionProceed() {
        when (tvUiStoreIdentityNext.text) {
            getString(R.string.str_next) -> {
                checkVatPercentage()
            }

            getString(R.string.str_edit) -> {
                actionEdit()
            }

            getString(R.string.str_save) -> {
                validateStoreIdentityWhileUpdate()
            }
        }
    }

    private fun showAttachmentsDialog(requestCode: Int) {
        ChatAttachmentTypeDialogFragment.newInstance(
                false,
                actionAddAttachment(requestCode)
        ).show(fragmentManager, ChatAttachmentTypeDialogFragment.TAG)
    }

    /**
     * Returns the callback given to the dialog; the request code is captured so the chosen image
     * later lands in the right view. Types other than CAMERA and FILE do nothing.
     */
    private fun actionAddAttachment(requestCode: Int) = { type: ChatAttachmentTypeDialogFragment.AttachmentType ->
        when (type) {
            ChatAttachmentTypeDialogFragment.AttachmentType.CAMERA -> actionOpenCamera(requestCode)
            ChatAttachmentTypeDialogFragment.AttachmentType.FILE -> actionOpenGallery(requestCode)
            else -> {
            }
        }
    }


    /**
     * The camera path needs both camera and storage permission; if either is missing the user is
     * asked first, and the capture itself is not started in that branch.
     */
    private fun actionOpenCamera(requestCode: Int) {
        if (permissionManager.hasPermissions(Permission.CAMERA,
                        Permission.STORAGE)) {
            pictureManager?.captureImage(
                    PictureManager.CaptureType.CAMERA,
                    requestCode)
        } else {
            showRequestPermissionDialog(R.string.msg_permission_request_for_camera) { permissionManager.requestPermission(REQ_PERMISSION_CAMERA, Permission.CAMERA, Permission.STORAGE) }
        }
    }

    /**
     * Only the positive button runs block; declining just closes the dialog.
     */
    private fun showRequestPermissionDialog(@StringRes string: Int, block: () -> Unit) {
        AlertDialog.Builder(this)
                .setMessage(getString(string))
                .setPositiveButton(R.string.str_allow) { _, _ -> block() }
                .setNegativeButton(R.string.str_decline, null)
                .show()
    }

    /**
     * The gallery only needs storage permission.
     */
    private fun actionOpenGallery(requestCode: Int) {
        if (permissionManager.hasPermissions(Permission.STORAGE)) {
            pictureManager?.captureImage(
                    PictureManager.CaptureType.GALLERY, requestCode)
        } else {
            showRequestPermissionDialog(R.string.msg_permission_request_for_gallery) { permissionManager.requestPermission(REQ_PERMISSION_EXTERNAL_STORAGE, Permission.STORAGE) }
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // read image path and show on image view
        pictureManager?.onResult(requestCode, resultCode, data) { image , requestCode ->
            image?.let {
                showImages(requestCode, it)
            }
        }
    }

    /**
     * Used both for new picks and for the stored bucket URLs; any request code other than logo or
     * wallpaper is ignored and changes no field.
     */
    private fun showImages(requestCode: Int, file: String) {
        when (requestCode) {
            Constants.REQUEST_CODE_STORE_LOGO -> {
                Glide.with(this)
                        .load(file)
                        .apply(RequestOptions.centerCropTransform()
                                .dontAnimate()
                                .placeholder(R.drawable.placeholder_image))
                        .thumbnail(0.5f)
                        .into(uiIvStoreLogo)
                // This field is what validation checks and what updateStoreIdentity uploads, so it
                // must follow every change of the logo view.
                updatedStoreLogo = file
            }
            Constants.REQUEST_CODE_WALLPAPER -> {
                Glide.with(this)
                        .load(file)
                        .apply(RequestOptions.centerCropTransform()
                                .dontAnimate()
                                .placeholder(R.drawable.placeholder_image))
                        .thumbnail(0.5f)
                        .into(uiIvStoreWallpaper)
                updatedStoreWallpaper = file
            }
        }
    }

    private fun checkVatPercentage() {
        callServiceToCheckStoreCode()
    }

    /**
     * The progress dialog is closed first in the callback, whatever the result.
     */
    private fun callServiceToCheckStoreCode() {
        showProgressDialog(getString(R.string.str_loading))
        RestAdapter.noAuthService.checkStoreCode(uiEtStoreId.text.toString()).call { response: Service<Any>?, error: ErrorResponse?, result: Result ->
            this.dismissProgress()
            when (result) {
                Result.Success -> {
                    // data true means the code can be used and the flow goes on; false shows that
                    // the code already exists; anything else, including a null response, shows the
                    // generic error.
                    if (response?.data == true) {
                        validateStoreIdentity()
                    } else if (response?.data == false) {
                        showNegativeSnackBar(getString(R.string.str_store_code_exists))
                    } else {
                        this.showSomethingWrong()
                    }
                }
                Result.Failure -> error?.let {
                    it.handle(this)
                }
                else -> {
                }
            }
        }
    }

    /**
     * Names and delivery cost must be non-blank after trimming and a logo must be set; the
     * wallpaper is not required. For example, a name of only spaces trims to "" and shows the
     * fill-all-details message.
     */
    private fun validateStoreIdentity() {
        if (uiEtStoreNameArabic.text.toString()
                        .trim() != "" && uiEtStoreNameEnglish.text.toString()
                        .trim() != "" && uiEtDeliveryCost.text.toString()
                        .trim() != "" && updatedStoreLogo != null) {
            getStoreIdentityValues()
        } else {
            showNegativeSnackBar(getString(R.string.str_please_fill_all_details))
        }
    }

    /**
     * With the box checked, vatPercent is "5" and becomes 5, and includedVat is "true" and becomes
     * true; unchecked gives 0 and false.
     */
    private fun getStoreIdentityValues() {
        val vatPercent = if (uiCbVat.isChecked) VAT_FIVE_PERCENTAGE else VAT_ZERO_PERCENTAGE
        val includedVat = if (uiCbVat.isChecked) true.toString() else false.toString()
        updatedStoreId = uiEtStoreId.getString()
        // The code saved to preferences here is what updateStoreIdentity sends later as the store
        // id and path code.
        this.getPreferenceManager().saveStoreCode(updatedStoreId ?: "")

        var storeProfileDbModel = getStoreProfileFromDB()
        // With no stored profile a fresh StoreProfileDbModel is filled, so the first save also
        // creates the local record.
        if (storeProfileDbModel == null) {
            storeProfileDbModel = StoreProfileDbModel()
        }
        storeProfileDbModel.id = updatedStoreId
        storeProfileDbModel.deliveryCost = uiEtDeliveryCost.text.toString()
        storeProfileDbModel.storeNameArabic = uiEtStoreNameArabic.getString()
        storeProfileDbModel.storeNameEnglish = uiEtStoreNameEnglish.getString()
        storeProfileDbModel.storeLogo = updatedStoreLogo
        storeProfileDbModel.vat?.percent = vatPercent.toInt()
        storeProfileDbModel.vat?.isVatIncluded = includedVat.toBoolean()
        storeProfileDbModel.storeWallpaper = updatedStoreWallpaper
        saveAndUpdateStoreProfileToDB(storeProfileDbModel)

        // Only the local database is written on this path; nothing is sent to the server before
        // CategoriesActivity opens.
        this.startActivityWithAnimation(CategoriesActivity::class.java)
    }


    /**
     * Unlocks the fields except the store id, which stays disabled, and shows both delete buttons;
     * bringToFront keeps them above the image views.
     */
    private fun actionEdit() {
        tvUiStoreIdentityNext.text = getString(R.string.str_save)
        uiEtStoreNameArabic.isEnabled = true
        uiEtStoreNameEnglish.isEnabled = true
        uiEtDeliveryCost.isEnabled = true
        uiCbVat.isEnabled = true
        uiIvWallpaperDelete.bringToFront()
        uiIvWallpaperDelete.visible()
        uiIvWallpaperDelete.setOnClickListener {
            deleteLogo(TAG_FOR_PICTURE)
        }
        uiIvLogoDelete.bringToFront()
        uiIvLogoDelete.visible()
        uiIvLogoDelete.setOnClickListener {
            deleteLogo(TAG_FOR_LOGO)
        }
        uiIvStoreLogo.setOnClickListener {
            showAttachmentsDialog(Constants.REQUEST_CODE_STORE_LOGO)
        }
        uiIvStoreWallpaper.setOnClickListener {
            showAttachmentsDialog(Constants.REQUEST_CODE_WALLPAPER)
        }
    }

    /**
     * Any tag other than TAG_FOR_LOGO clears the wallpaper. Caching is turned off so the
     * placeholder load does not reuse a cached picture.
     */
    private fun deleteLogo(imageFile: String) {
        if (imageFile == TAG_FOR_LOGO) {
            Glide.with(this).load(R.drawable.placeholder_image).apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)).into(uiIvStoreLogo)
            // The logo is required, so a removed logo must be replaced before saving.
            updatedStoreLogo = null
        } else {
            Glide.with(this).load(R.drawable.placeholder_image).apply(RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)).into(uiIvStoreWallpaper)
            // An empty string makes updateStoreIdentity skip the wallpaper part, and it does not
            // block validation the way a null logo does.
            updatedStoreWallpaper = ""
        }
    }

    /**
     * Same checks as validateStoreIdentity, with the keyboard hidden first so the snackbar is not
     * covered.
     */
    private fun validateStoreIdentityWhileUpdate() {
        this.hideKeyboard()
        if (uiEtStoreNameArabic.text.toString()
                        .trim() != "" && uiEtStoreNameEnglish.text.toString()
                        .trim() != "" && uiEtDeliveryCost.text.toString()
                        .trim() != "" && updatedStoreLogo != null) {
            actionSave()
        } else {
            showNegativeSnackBar(getString(R.string.str_please_fill_all_details))
        }
    }

    /**
     * The form is locked and the label set back to edit before the request goes out, so a failed
     * request leaves the screen in edit mode with the typed values.
     */
    private fun actionSave() {
        tvUiStoreIdentityNext.text = getString(R.string.str_edit)
        uiEtStoreId.isEnabled = false
        uiEtStoreNameArabic.isEnabled = false
        uiEtStoreNameEnglish.isEnabled = false
        uiEtDeliveryCost.isEnabled = false
        uiIvWallpaperDelete.gone()
        uiIvLogoDelete.gone()
        updateStoreIdentity()
    }

    /**
     * True for the bucket URLs built in storeIdentityEdit, since they contain BUCKET_SHORT_URL;
     * local picker paths normally do not.
     */
    private fun isBucketURL(url: String): Boolean {
        return url.contains(BUCKET_SHORT_URL)
    }

    /**
     * Every text field goes as a text/plain part, and the VAT setting goes as a JSON VatModel
     * inside a text/plain part.
     */
    private fun updateStoreIdentity() {
        val vatPercent =
                if (uiCbVat.isChecked) VAT_FIVE_PERCENTAGE else VAT_ZERO_PERCENTAGE
        val includedVat = if (uiCbVat.isChecked) true.toString() else false.toString()
        val storeId = RequestBody.create(MediaType.parse("text/plain"),
                getPreferenceManager().storeCode)
        val etArName = RequestBody.create(MediaType.parse("text/plain"),
                uiEtStoreNameArabic.getString())
        val enName = RequestBody.create(MediaType.parse("text/plain"),
                uiEtStoreNameEnglish.getString())
        val vat = RequestBody.create(MediaType.parse("text/plain"),
                VatModel(includedVat.toBoolean(), vatPercent.toInt()).toJson())
        val deliveryCost = RequestBody.create(MediaType.parse("text/plain"), uiEtDeliveryCost.getString())
        // images already hosted in the bucket are not uploaded again
        val storeLogo: MultipartBody.Part? =
                if (updatedStoreLogo.isNullOrEmpty() || isBucketURL(updatedStoreLogo ?: "")) {
                    null
                } else {
                    createStoreMultipart(updatedStoreLogo ?: "", TAG_FOR_LOGO)
                }
        val storePicture: MultipartBody.Part? =
                if (updatedStoreWallpaper.isNullOrEmpty() || isBucketURL(updatedStoreWallpaper ?: "")) {
                    null
                } else {
                    createStoreMultipart(updatedStoreWallpaper ?: "", TAG_FOR_PICTURE)
                }
        // The same stored code is used both in the request and as the separate code argument.
        val storeCode = getPreferenceManager().storeCode
        callServiceToStoreProfile(storeCode, storeId, etArName, enName, storeLogo, storePicture, deliveryCost, vat)
    }

    /**
     * A null logo or picture part means that image is not sent.
     */
    private fun callServiceToStoreProfile(storeCode: String, storeId: RequestBody, etArName: RequestBody, enName: RequestBody, storeLogo: MultipartBody.Part?, storePicture: MultipartBody.Part?, deliveryCost: RequestBody, vat: RequestBody) {
        showProgressDialog()
        RestAdapter.noAuthService.updateStoreIdentity(storeCode, storeId, enName, etArName, storeLogo, storePicture, deliveryCost, vat).call { response: StoreIdentityModel?, error: ErrorResponse?, result: Result ->
            this.dismissProgress()
            when (result) {
                Result.Success -> {
                    // The screen closes only when a response body arrives; a success with a null
                    // body leaves it open.
                    response?.let {
                        finish()
                    }
                }
                // The error body is not passed on here, unlike the store-code check, so every
                // failure shows the same generic message.
                Result.Failure -> {
                    this.showSomethingWrong()
                }
                else -> {
                }
            }
        }
    }
}
