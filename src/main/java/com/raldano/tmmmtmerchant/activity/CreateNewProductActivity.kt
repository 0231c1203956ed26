/*
 * A screen for creating a new product. It collects text fields, an English and an Arabic
 * description, an optional options string and one picture, checks them, and uploads them to
 * `createProduct` as multipart text parts plus a file part. A tap on the create button runs
 * `validateMaximumQuantity`, then `validateProductZeroCostWithOptions`, then
 * `callServiceToCreateProduct`, and a successful response finishes the activity. The picture
 * arrives through the attachment dialog, `PictureManager` and `onActivityResult`, which stores its
 * path and shows it. The options string comes back from `ProductOptionActivity` under request code
 * 101. Both descriptions live in activity fields written by the save buttons of two dialogs, not
 * in views.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.widget.EditText
import android.widget.FrameLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.MultipleImageAdapter
import com.raldano.tmmmtmerchant.dialog.ChatAttachmentTypeDialogFragment
import com.raldano.tmmmtmerchant.dialog.ChatAttachmentTypeDialogFragment.AttachmentType
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.manager.PictureManager
import com.raldano.tmmmtmerchant.model.ErrorResponse
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.model.Service
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.TAG
import com.raldano.tmmmtmerchant.util.createMultipart
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.hideKeyboard
import com.raldano.tmmmtmerchant.util.merchantPkid
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.getString
import com.raldano.tmmmtmerchant.warehouse.Constants

import kotlinx.android.synthetic.main.activity_create_product.*

import okhttp3.MediaType
import okhttp3.RequestBody

class CreateNewProductActivity : BaseActivity() {

    private val filepath = ArrayList<String>()
    private var pictureManager: PictureManager? = null
    /**
     * Written only by the save button of `callCustomDialogPriceDescription`; sent as the
     * description part and must be non-blank to pass validation.
     */
    private var priceDescriptionEnglish: String? = null
    /**
     * Written only by the save button of `callCustomDialog`; sent as the Arabic description part
     * and must be non-blank to pass validation.
     */
    private var priceDescriptionArabic: String? = null
    /**
     * Set from `PictureManager`'s result in `onActivityResult`; while it is null,
     * `validateMaximumQuantity` blocks submission.
     */
    private var productPicturePath: String? = null
    /**
     * Holds the raw "options" extra returned by `ProductOptionActivity`; the options part is left
     * out of the request when this is null or empty.
     */
    private var options: String? = null


    /**
     * Built on first use, which happens only when the camera or gallery option is chosen.
     */
    private val permissionManager: PermissionManager by lazy { PermissionManager(this) }

    private val multipleImageAdapter = MultipleImageAdapter(this, filepath)

    companion object {

        // These request codes tell the storage permission request apart from the camera permission
        // request.
        private const val REQ_PERMISSION_EXTERNAL_STORAGE = 3355
        private const val REQ_PERMISSION_CAMERA = 3300
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_product)
        setupActionBar(uiTbCreateProduct)
        setUpUi()
        setListener()
    }

    private fun setUpUi() {
        pictureManager = PictureManager(this)
        // The availability switch starts on, so a product is created as available unless the
        // merchant turns it off.
        uiSwIsAvailable.isChecked = true
    }

    private fun setListener() {

        uiBtnCreateProduct.setOnClickListener {
            validateMaximumQuantity()
        }

        uiTvAddOptions.setOnClickListener {
            val i = Intent(this, ProductOptionActivity::class.java)
            // Request code 101 is what `onActivityResult` matches to read back the "options"
            // extra.
            i.putExtra("isEditMode", true)
            startActivityForResult(i, 101)
        }

        uiTvProductDescriptionArabic.setOnClickListener{
            callCustomDialog()
        }

        uiTvPriceDescriptionEnglish.setOnClickListener{
            callCustomDialogPriceDescription()
        }

        // Tapping the image view is the only way to start picking the product picture.
        uiRvMultipleImage.setOnClickListener {
            showAttachmentsDialog()
        }
    }

    /**
     * Edits the Arabic description in a non-cancelable dialog, so only Save or Cancel closes it;
     * Save stores the text and Cancel keeps the previous value.
     */
    private fun callCustomDialog(){
        val alertDialogBuilder = AlertDialog.Builder(this)
        val field = EditText(alertDialogBuilder.context)
        field.hint = getString(R.string.str_product_description_arabic)
        field.maxLines = 5

        val container  = FrameLayout(alertDialogBuilder.context)

        alertDialogBuilder.setTitle(getString(R.string.str_product_description_arabic))

        container.setPaddingRelative(45,15,45,0)
        container.addView(field)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setView(container)
        alertDialogBuilder.setPositiveButton(getString(R.string.str_save)) { dialog, _ ->
            priceDescriptionArabic = field.text.toString()
            this.hideKeyboard()
            dialog.dismiss()
        }
        alertDialogBuilder.setNegativeButton(getString(R.string.str_cancel)) { dialog, _ -> dialog.dismiss() }
        alertDialogBuilder.show()
        // The field is prefilled after `show` with the stored value, so reopening the dialog edits
        // the earlier text; a null value gives an empty field.
        field.setText(priceDescriptionArabic)
    }

    /**
     * Same flow as `callCustomDialog`, but it reads and writes the English description.
     */
    private fun callCustomDialogPriceDescription(){
        val alertDialogBuilder = AlertDialog.Builder(this)
        val field = EditText(alertDialogBuilder.context)
        field.hint = getString(R.string.str_product_description_english)
        field.maxLines = 5

        val container  = FrameLayout(alertDialogBuilder.context)

        alertDialogBuilder.setTitle(getString(R.string.str_product_description_english))

        container.setPaddingRelative(45,15,45,0)
        container.addView(field)
        alertDialogBuilder.setCancelable(false)
        alertDialogBuilder.setView(container)
        alertDialogBuilder.setPositiveButton(getString(R.string.str_save)) { dialog, _ ->
            priceDescriptionEnglish = field.text.toString()
            this.hideKeyboard()
            dialog.dismiss()
        }
        alertDialogBuilder.setNegativeButton(getString(R.string.str_cancel)) { dialog, _ -> dialog.dismiss() }
        alertDialogBuilder.show()
        field.setText(priceDescriptionEnglish)
    }

    /**
     * First requires trimmed, non-empty count, max quantity, detail name and product name, a
     * picture and both descriptions. It then requires available count ≥ max quantity: available 5
     * with max 10 is rejected, while 10 with 5, or 5 with 5, goes on.
     */
    private fun validateMaximumQuantity() {
        if (uiEtProductDetailAvailableCount.text.toString()
                .trim() == "" || uiEtProductDetailMaxQuanitiy.text.toString()
                .trim() == "" || uiEtProductDetailName.text.toString()
                .trim() == "" || uiEtProductName.text.toString().trim() == "" || productPicturePath == null ||
            priceDescriptionEnglish.isNullOrBlank() || priceDescriptionArabic.isNullOrBlank()
        ) {
            showNegativeSnackBar(getString(R.string.str_please_fill_all_details))
        } else if (uiEtProductDetailAvailableCount.getString().toInt() < uiEtProductDetailMaxQuanitiy.getString().toInt()) {
            showNegativeSnackBar(getString(R.string.str_max_quantity_higher))
        } else {
            validateProductZeroCostWithOptions()
        }
    }

    /**
     * The raw, untrimmed price text is compared, so only the exact strings "0" and "0.0" are
     * rejected here; any other text goes on to the upload.
     */
    private fun validateProductZeroCostWithOptions() {
        if (uiEtProductDetailPrice.text.toString() == "0" || uiEtProductDetailPrice.text.toString() == "0.0") {
            showNegativeSnackBar(getString(R.string.toast_please_enter_valid_amount))
            return
        } else {
            callServiceToCreateProduct()
        }
    }

    private fun callServiceToCreateProduct() {

        // Validation has already ensured a path, so the `?: ""` fallback only satisfies the
        // nullable type.
        val file = createMultipart(productPicturePath ?: "")
        val fStoreCode = RequestBody.create(MediaType.parse("text/plain"), getPreferenceManager().storeCode)
        val fMerchantPkid = RequestBody.create(MediaType.parse("text/plain"), merchantPkid())
        val fProductName = RequestBody.create(MediaType.parse("text/plain"), uiEtProductDetailName.text.toString())
        val fDescription = RequestBody.create(MediaType.parse("text/plain"), priceDescriptionEnglish ?:"")
        val fVoucherDescriptionArabic = RequestBody.create(MediaType.parse("text/plain"), priceDescriptionArabic ?:"")
        val fPrice = RequestBody.create(MediaType.parse("text/plain"), uiEtProductDetailPrice.text.toString())
        val fCount = RequestBody.create(MediaType.parse("text/plain"), uiEtProductDetailAvailableCount.text.toString())
        val fTitle = RequestBody.create(MediaType.parse("text/plain"), uiEtProductName.text.toString())
        // Voucher type is always sent empty, and the vouchers-only part below is always "true".
        val fVoucherType = RequestBody.create(MediaType.parse("text/plain"), "")
        // The pay-type switch picks the wallet constant when checked and the cash constant
        // otherwise.
        val fDefaultPayment = RequestBody.create(MediaType.parse("text/plain"), if (uiSwPayType.isChecked) Constants.NEW_PRODUCT_WALLET else Constants.NEW_PRODUCT_CASH)
        val fFreeDelivery = RequestBody.create(MediaType.parse("text/plain"), if (uiSwIsFreeDelivery.isChecked) "true" else "false")
        val fVouchersOnly = RequestBody.create(MediaType.parse("text/plain"), "true")
        val fMaxQuantity = RequestBody.create(MediaType.parse("text/plain"), uiEtProductDetailMaxQuanitiy.text.toString())
        val fIsAvailable = RequestBody.create(MediaType.parse("text/plain"), if (uiSwIsAvailable.isChecked) "true" else "false")
        // Stays null when no options came back, and it is passed to `createProduct` as null.
        var fProductOption:RequestBody? = null
        if(options != null && options != ""){
            fProductOption = RequestBody.create(MediaType.parse("text/plain"), options ?:"")
        }

        // The progress dialog is dismissed first in the callback, whatever the result.
        showProgressDialog()

        // The arguments are positional, so their order must match the parameters of
        // `createProduct` exactly.
        RestAdapter.serviceApi.createProduct(
            fStoreCode,
            fMerchantPkid,
            fProductName,
            fDescription,
            fPrice,
            fCount,
            file,
            fVoucherType,
            fDefaultPayment,
            fFreeDelivery,
            fMaxQuantity,
            fIsAvailable,
            fProductOption,
            fTitle,
            fVoucherDescriptionArabic,
            fVouchersOnly
        ).call { _: Service<PublicProductModel>?, _: ErrorResponse?, result: Result ->
            dismissProgress()
            // Success closes the screen; failure shows a generic message and keeps the form for
            // another try. The response body and error object are ignored either way.
            when (result) {
                Result.Success -> {
                   finish()
                }
                Result.Failure -> {
                    showSomethingWrong()
                }
            }
        }
    }

    /* -------------------------- Dialog Functions -------------------------------*/
    private fun showAttachmentsDialog() {
        // The fragment calls the lambda from `actionAddAttachment` with the chosen type, and the
        // request code travels with it to the picture result.
        ChatAttachmentTypeDialogFragment
            .newInstance(false, actionAddAttachment(Constants.REQUEST_CODE_CREATE_PRODUCT_IMAGE))
            .show(fragmentManager, ChatAttachmentTypeDialogFragment.TAG)
    }

    /**
     * Returns a closure that captures the request code: camera goes to capture, file goes to the
     * gallery, and any other type does nothing.
     */
    private fun actionAddAttachment(requestCode: Int): (AttachmentType) -> Unit = {
        when (it) {
            AttachmentType.CAMERA -> actionOpenCamera(requestCode)
            AttachmentType.FILE -> actionOpenGallery(requestCode)
            else -> {
            }
        }
    }

    /**
     * Capture needs both camera and storage permissions; when either is missing, an explanation
     * dialog is shown and both are requested only if the user taps Allow.
     */
    private fun actionOpenCamera(requestCode: Int) {
        if (permissionManager.hasPermissions(Permission.CAMERA, Permission.STORAGE)) {
            pictureManager?.captureImage(PictureManager.CaptureType.CAMERA, requestCode)
        } else {
            showRequestPermissionDialog(R.string.msg_permission_request_for_camera) {
                permissionManager.requestPermission(REQ_PERMISSION_CAMERA, Permission.CAMERA, Permission.STORAGE)
            }
        }
    }

    /**
     * `block` runs only on Allow; Decline just closes the dialog with no request.
     */
    private fun showRequestPermissionDialog(@StringRes string: Int, block: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(getString(string))
            .setPositiveButton(R.string.str_allow) { _, _ ->
                block()
            }
            .setNegativeButton(R.string.str_decline, null)
            .show()
    }

    /**
     * The gallery needs only the storage permission, requested through the same explanation dialog
     * when missing.
     */
    private fun actionOpenGallery(requestCode: Int) {
        if (permissionManager.hasPermissions(Permission.STORAGE)) {
            pictureManager?.captureImage(PictureManager.CaptureType.GALLERY, requestCode)
        } else {
            showRequestPermissionDialog(R.string.msg_permission_request_for_gallery) {
                permissionManager.requestPermission(REQ_PERMISSION_EXTERNAL_STORAGE, Permission.STORAGE)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // `PictureManager` calls back with the picked path and the request code it was started
        // with. The path is stored even when null, which keeps submission blocked.
        pictureManager?.onResult(requestCode, resultCode, data) { filePath, intentRequest ->
            productPicturePath = filePath
            handlePictureIntent(intentRequest, filePath ?:"")
        }

        // This is checked separately from the picture result. Returning from
        // `ProductOptionActivity` with no data or no "options" extra sets `options` to null, which
        // drops any options chosen earlier.
        if(requestCode == 101){
            options = data?.getStringExtra("options")
        }
    }

    private fun handlePictureIntent(requestCode: Int, path: String) {
        when (requestCode) {

            // Only the product-image request code shows the picture: center-cropped, without
            // animation, with a placeholder while loading and a half-size thumbnail first.
            Constants.REQUEST_CODE_CREATE_PRODUCT_IMAGE -> {
                Glide.with(this)
                    .load(path)
                    .apply(
                        RequestOptions.centerCropTransform()
                            .dontAnimate().placeholder(R.drawable.ic_img_placeholder)
                    )
                    .thumbnail(0.5f)
                    .into(uiRvMultipleImage)
            }
        }
    }
}
