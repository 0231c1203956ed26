/*
 * Shows a public product that arrives through the launching intent, lets the merchant switch to an
 * edit mode, and sends the edited fields back to the server as a multipart update. The text of
 * uiTvEdit works as the mode flag: the edit string means read-only viewing, and the save string
 * means the fields are enabled and a tap validates and submits. Picture picking goes through a
 * chooser dialog, permission checks and PictureManager, whose returned path is previewed and later
 * uploaded. Option edits come back from ProductOptionActivity as a string, and two dialogs store
 * description text in public fields that are read at submit time.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.widget.EditText
import android.widget.FrameLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.orhanobut.logger.Logger
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.adapter.ProductImageAdapter
import com.raldano.tmmmtmerchant.dialog.ChatAttachmentTypeDialogFragment
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.listener.ProductImageListener
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.manager.PictureManager
import com.raldano.tmmmtmerchant.model.ProductImageModel
import com.raldano.tmmmtmerchant.model.PublicProductModel
import com.raldano.tmmmtmerchant.service.AWSClient
import com.raldano.tmmmtmerchant.service.RestAdapter

import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.createMultipart
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.getString
import com.raldano.tmmmtmerchant.util.TAG
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.hideKeyboard
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showPositiveSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.toEditable
import com.raldano.tmmmtmerchant.util.toJson
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.warehouse.Constants

import kotlinx.android.synthetic.main.activity_product_details.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Also acts as the ProductImageListener for its own image adapter, so a tap on the adapter's add
 * slot reaches onAddProductImage here.
 */
class PublicProductDetailActivity : BaseActivity(), ProductImageListener {
    /**
     * Set once in setUpViews from the intent, then read by the dialogs, the preview and the update
     * request for the id, the descriptions and the fallback options.
     */
    private var publicProductDetailsModel: PublicProductModel? = null
    /**
     * String returned by the options screen under request code 101. Null or empty means the
     * model's own options are sent instead.
     */
    private var options: String? = null
    /**
     * Picture slots for the adapter: one per existing picture plus a final add slot. The list is
     * changed in place and the adapter is then told to refresh.
     */
    private val productImageModelList: ArrayList<ProductImageModel> = arrayListOf()
    private val productImageAdapter: ProductImageAdapter = ProductImageAdapter(this, productImageModelList, this)
    private var pictureManager: PictureManager? = null
    private val permissionManager by lazy { PermissionManager(this) }
    /**
     * Path last reported by PictureManager. It is uploaded as the picture part only when it is
     * non-empty and not already a bucket URL.
     */
    private var productPicture: String? = null
    private val awsClient: AWSClient by lazy { AWSClient.with(this) }
    /**
     * Set only by the Save button of the two description dialogs, and null until then.
     */
    var priceDescriptionArabic: String? = null
    var priceDescriptionEnglish: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_product_details)
        val toolbar = findViewById<Toolbar>(R.id.uiTbProductDetail)
        setupActionBar(toolbar)
        pictureManager = PictureManager(this)

        setUpViews()

        setListeners()

        showProductImage()

    }

    private fun setUpViews() {
        this.hideKeyboard()
        // Requires a bundle extra named productDetails that holds a PublicProductModel under the
        // key product. The cast throws if the parcelable has another type.
        publicProductDetailsModel = intent.getBundleExtra("productDetails").getParcelable<Parcelable>("product") as PublicProductModel
        uiEtProductDetailPrice.text = publicProductDetailsModel?.baseCost?.toEditable()
        uiEtProductName.text = publicProductDetailsModel?.arName?.toEditable()
        uiEtProductDetailName.text = publicProductDetailsModel?.name?.toEditable()
        uiEtProductDetailAvailableCount.text = publicProductDetailsModel?.count.toString().toEditable()
        uiEtProductDetailMaxQuanitiy.text = publicProductDetailsModel?.maxQuantity.toString().toEditable()
        uiTvPublicUrlLink.text = publicProductDetailsModel?.url
        // The price-with-VAT row appears only when vatPercentage is exactly 5. It shows the
        // model's cost as stored; nothing is computed here.
        if(publicProductDetailsModel?.vatPercentage != null && publicProductDetailsModel?.vatPercentage == 5){
            uiTvVatText.visible()
            uiTvPriceWithVat.visible()
            uiTvPriceWithVat.text = publicProductDetailsModel?.cost.toString()
        }
        prepareProductImageModels(publicProductDetailsModel?.pictures)
        productImageAdapter.notifyDataSetChanged()
        // A missing isDeliveryPaid value falls back to checked.
        uiSwFreeDelivery.isChecked = (publicProductDetailsModel?.isDeliveryPaid ?: true)
        uiSwPayType.isChecked = (publicProductDetailsModel?.payType ?: true) == Constants.NEW_PRODUCT_WALLET
        // Always starts checked and disabled. The update request sends true for the store product
        // whatever this switch shows.
        uiSwPublishToStore.isChecked = true
        disableEditTextClickable()
    }

    // True when the url already points at the storage bucket.
    private fun isBucketURL(url : String):Boolean {
        return url.contains(BUCKET_PRODUCT_URL)
    }

    /**
     * Dialog for the Arabic description. The EditText is filled with the model's Arabic
     * description in both modes. In view mode the field is disabled, but pressing Save still
     * copies the unchanged model text into priceDescriptionArabic, which then satisfies the submit
     * check.
     */
    private fun callCustomDialog() {
        val builder = AlertDialog.Builder(this)
        val input = EditText(builder.context)
        input.hint = getString(R.string.str_product_description_arabic)
        input.maxLines = 5
        val container = FrameLayout(builder.context)
        container.setPaddingRelative(45, 15, 45, 0)

        builder.setTitle(getString(R.string.str_product_description_arabic))
        container.addView(input)

        // Cancel leaves priceDescriptionArabic as it was.
        builder.setCancelable(false)

        builder.setView(container)

        builder.setPositiveButton(getString(R.string.str_save)) { dialog, i ->
            priceDescriptionArabic = input.text.toString()
            this.hideKeyboard()
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(R.string.str_cancel)) { dialog, i ->
            dialog.dismiss()
        }
        builder.show()
        // Runs after show(), and the mode is read from uiTvEdit's current text.
        if (uiTvEdit.text.equals(getString(R.string.str_edit))) {
            input.isEnabled = false
            input.setText(publicProductDetailsModel?.arProdDescription)
        } else {
            input.setText(publicProductDetailsModel?.arProdDescription)
            input.isEnabled = true
        }
    }

    /**
     * Same flow as callCustomDialog, but for the English description: it reads prodDescription and
     * writes priceDescriptionEnglish.
     */
    private fun callCustomDialogPriceDescription() {
        val builder = AlertDialog.Builder(this)
        val input = EditText(builder.context)
        input.hint = getString(R.string.str_product_description_english)
        input.maxLines = 5
        val container = FrameLayout(builder.context)
        container.setPaddingRelative(45, 15, 45, 0)

        builder.setTitle(getString(R.string.str_product_description_english))
        container.addView(input)

        builder.setView(container)
        builder.setCancelable(false)

        builder.setPositiveButton(getString(R.string.str_save)) { dialog, i ->
            priceDescriptionEnglish = input.text.toString()
            this.hideKeyboard()
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(R.string.str_cancel)) { dialog, i ->
            dialog.dismiss()
        }
        builder.show()
        if (uiTvEdit.text.equals(getString(R.string.str_edit))) {
            input.isEnabled = false
            input.setText(publicProductDetailsModel?.prodDescription)
        } else {
            input.setText(publicProductDetailsModel?.prodDescription)
            input.isEnabled = true
        }
    }

    private fun showProductImage() {
        // Only the first picture is previewed, loaded from the bucket host built from
        // BUCKET_PRODUCT_URL.
        if ((publicProductDetailsModel?.pictures?.run { size > 0 } == true)) {
            Glide.with(this)
                    .load("https://${BUCKET_PRODUCT_URL}.amazonaws.com/example-bucket/${publicProductDetailsModel?.pictures?.get(0)}")
                    .apply(RequestOptions.centerCropTransform().dontAnimate().placeholder(R.drawable.ic_img_placeholder))
                    .thumbnail(0.5f)
                    .into(uiRvMultipleImage)
        }
    }

    /**
     * Rebuilds the slot list. Two picture URLs give three entries: the two pictures flagged false
     * and a trailing null entry flagged true that serves as the add slot. A null list yields only
     * the add slot.
     */
    private fun prepareProductImageModels(pictureUrls: List<String>?) {
        productImageModelList.clear()
        pictureUrls?.forEach {
            productImageModelList.add(ProductImageModel(it, false))
        }
        productImageModelList.add(ProductImageModel(null, true))
    }

    private fun addLastItemInProductImageModel(imagePath: String) {
        productImageModelList.removeAt(productImageModelList.size - 1)
        productImageModelList.add(ProductImageModel(imagePath, false))
        productImageModelList.add(ProductImageModel(null, true))
        productImageAdapter.notifyDataSetChanged()
    }

    /**
     * The preview and the options launcher both read the mode from uiTvEdit. Tapping the preview
     * opens the picker only in edit mode, and the options screen receives isEditMode to match.
     */
    private fun setListeners() {
        uiRvMultipleImage.setOnClickListener {
            if ((uiTvEdit.text.toString() == getString(R.string.str_save))) {
                showAttachmentsDialog(Constants.REQUEST_CODE_PRODUCT_IMAGE)
            }
        }
        uiTvEdit.setOnClickListener {
            if (uiTvEdit.text.toString() == getString(R.string.str_edit)) {
                enableEditTextClickable()
            } else {
                // In edit mode, a tap starts the submit chain: the blank-field check, the quantity
                // check, the zero-price check, then the network update.
                validateMaximumQuantity()
            }
        }
        uiTvProductDescriptionArabic.setOnClickListener {
            callCustomDialog()
        }
        uiTvPriceDescriptionEnglish.setOnClickListener {
            callCustomDialogPriceDescription()
        }
        uiTvAddOptions.setOnClickListener {
            val intent = Intent(this, ProductOptionActivity::class.java)
            intent.putExtra("isEditMode", uiTvEdit.text.toString() == getString(R.string.str_save))
            intent.putParcelableArrayListExtra("existingOptions", publicProductDetailsModel?.options)
            // Request code 101 is matched in onActivityResult to read the options string back.
            startActivityForResult(intent, 101)
        }
        uiIvProductLinkUrl.setOnClickListener {
            copyUrl()
        }
    }

    /**
     * Copies the text shown in uiTvPublicUrlLink, which setUpViews fills with the model's url, and
     * confirms with a snackbar.
     */
    private fun copyUrl() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", uiTvPublicUrlLink.text.toString())
        clipboard.setPrimaryClip(clip)
        this.showPositiveSnackBar(getString(R.string.str_copied_to_clip))
    }

    /**
     * Read-only state, applied only at startup. After edit mode is entered, the screen leaves it
     * only by finishing after a successful update.
     */
    private fun disableEditTextClickable() {
        uiEtProductDetailPrice.isEnabled = false
        uiEtProductDetailAvailableCount.isEnabled = false
        uiEtProductDetailMaxQuanitiy.isEnabled = false
        uiEtProductName.isEnabled = false
        uiEtProductDetailName.isEnabled = false
        uiSwPublishToStore.isEnabled = false
        uiSwFreeDelivery.isEnabled = false
        uiSwPayType.isEnabled = false
    }

    /**
     * Enters edit mode. Changing uiTvEdit's text is what flips every mode check in this class.
     */
    private fun enableEditTextClickable() {
        uiTvEdit.text = getString(R.string.str_save)
        uiEtProductDetailPrice.isEnabled = true
        uiEtProductDetailAvailableCount.isEnabled = true
        uiEtProductDetailMaxQuanitiy.isEnabled = true
        uiEtProductName.isEnabled = true
        uiEtProductDetailName.isEnabled = true
        uiSwPublishToStore.isEnabled = true
        uiSwFreeDelivery.isEnabled = true
        uiSwPayType.isEnabled = true
    }

    /**
     * The adapter's add slot opens the same picker as the preview, but without the edit-mode
     * check.
     */
    override fun onAddProductImage(position: Int) {
        showAttachmentsDialog(Constants.REQUEST_CODE_PRODUCT_IMAGE)
    }

    private fun showAttachmentsDialog(requestCode: Int) =
            ChatAttachmentTypeDialogFragment
                    .newInstance(false, actionAddAttachment(requestCode))
                    .show(fragmentManager, ChatAttachmentTypeDialogFragment.TAG)

    /**
     * Builds the callback given to the chooser: CAMERA leads to the camera path, FILE to the
     * gallery path, and any other type does nothing. The request code is captured so the picture
     * result can be routed by it in onActivityResult.
     */
    private fun actionAddAttachment(requestCode: Int): (chatAttachmentType: ChatAttachmentTypeDialogFragment.AttachmentType) -> Unit = { chatAttachmentType ->
        when (chatAttachmentType) {
            ChatAttachmentTypeDialogFragment.AttachmentType.CAMERA -> actionOpenCamera(requestCode)
            ChatAttachmentTypeDialogFragment.AttachmentType.FILE -> actionOpenGallery(requestCode)
            else -> {
            }
        }
    }

    /**
     * The gallery needs storage permission only. Without it, the user is first asked in a dialog,
     * and only Allow triggers the permission request.
     */
    private fun actionOpenGallery(requestCode: Int) {
        when {
            permissionManager.hasPermissions(Permission.STORAGE) -> pictureManager?.captureImage(PictureManager.CaptureType.GALLERY, requestCode)
            else -> showRequestPermissionDialog(R.string.msg_permission_request_for_gallery) {
                permissionManager.requestPermission(REQ_PERMISSION_EXTERNAL_STORAGE, Permission.STORAGE)
            }
        }
    }

    /**
     * The camera needs camera and storage permissions together, and both are requested at once.
     */
    private fun actionOpenCamera(requestCode: Int) {
        when {
            permissionManager.hasPermissions(Permission.CAMERA, Permission.STORAGE) -> pictureManager?.captureImage(PictureManager.CaptureType.CAMERA, requestCode)
            else -> showRequestPermissionDialog(R.string.msg_permission_request_for_camera) {
                permissionManager.requestPermission(REQ_PERMISSION_CAMERA, Permission.CAMERA, Permission.STORAGE)
            }
        }
    }

    /**
     * Decline only closes the dialog; block runs only on Allow.
     */
    private fun showRequestPermissionDialog(@StringRes messageRes: Int, block: () -> Unit) {
        AlertDialog.Builder(this)
                .setMessage(getString(messageRes))
                .setPositiveButton(R.string.str_allow) { _, _ -> block() }
                .setNegativeButton(R.string.str_decline, null)
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Every result is offered to PictureManager first. Its callback receives the path and
        // request code it reports, and that requestCode shadows this method's parameter. A null
        // path is stored as null but passed on as an empty string.
        pictureManager?.onResult(requestCode, resultCode, data) { path, requestCode ->
            productPicture = path
            handlePictureIntent(requestCode, path ?: "")
        }

        // Read whatever the resultCode is, so a return without data resets options to null, and
        // the model's options are then sent on submit.
        if (requestCode == 101) {
            options = data?.getStringExtra("options")
        }
    }

    private fun handlePictureIntent(requestCode: Int, path: String) {
        // Only REQUEST_CODE_PRODUCT_IMAGE is handled. The local file replaces the preview in
        // uiRvMultipleImage, and the slot list is left unchanged.
        when (requestCode) {
            Constants.REQUEST_CODE_PRODUCT_IMAGE -> {
                Glide
                        .with(this)
                        .load(path)
                        .apply(RequestOptions.centerCropTransform().dontAnimate().placeholder(R.drawable.ic_img_placeholder))
                        .thumbnail(0.5f)
                        .into(uiRvMultipleImage)
            }
        }
    }

    private fun displayProgress(uploadedBytes: Long, totalBytes: Long) {
        if (uploadedBytes != 0L) {
            val percentage = (uploadedBytes.toDouble() / totalBytes * 100).toInt()
            Logger.i("uploaded: $uploadedBytes, total: $totalBytes, percentage: $percentage")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uiPbTransferProgress.setProgress(percentage, true)
            } else {
                uiPbTransferProgress.setProgress(percentage)
            }
        }
    }

    /**
     * Blank check on the trimmed text of the five inputs and the two descriptions. A description
     * that was never saved is null, and its toString() is "null", so only a description saved as
     * blank text stops the submit here.
     */
    private fun validateMaximumQuantity() {
        if (uiEtProductDetailAvailableCount.text.toString().trim() == "" || uiEtProductDetailMaxQuanitiy.text.toString().trim() == "" ||
                uiEtProductName.text.toString().trim() == "" || uiEtProductDetailName.text.toString().trim() == "" ||
                uiEtProductDetailPrice.text.toString().trim() == "" || priceDescriptionArabic.toString().trim() == "" || priceDescriptionEnglish.toString().trim() == "") {
            this.showNegativeSnackBar(getString(R.string.str_please_fill_all_details))
        } else {
            // The available count must be at least the maximum quantity. A count of 10 with a
            // maximum of 3 passes; a count of 2 with a maximum of 5 shows the max-quantity
            // message.
            if (uiEtProductDetailAvailableCount.getString().toInt() >= uiEtProductDetailMaxQuanitiy.getString().toInt()) {
                validateProductZeroCostWithOptions()
            } else {
                this.showNegativeSnackBar(getString(R.string.str_max_quantity_higher))
            }
        }
    }

    private fun validateProductZeroCostWithOptions() {
        // Compares the raw text, so only the exact strings 0 and 0.0 are rejected here.
        if (uiEtProductDetailPrice.text.toString() == "0" || uiEtProductDetailPrice.text.toString() == "0.0") {
            this.showNegativeSnackBar(getString(R.string.toast_please_enter_valid_amount))
        } else {
            callServiceToUpdatePublicProduct()
        }
    }

    /**
     * Every field is sent as a text/plain part. The store code comes from preferences and the
     * product id from the intent model.
     */
    private fun callServiceToUpdatePublicProduct() {
        val storeCode = this.getPreferenceManager().storeCode
        val productId = publicProductDetailsModel?.id

        val text = MediaType.parse("text/plain")
        val productName = RequestBody.create(text, uiEtProductDetailName.text.toString())
        val arProductName = RequestBody.create(text, uiEtProductName.text.toString())
        // A description never opened (null) or empty is passed as a null part, so the server keeps the old one.
        val arPriceDescription: RequestBody? = if(!priceDescriptionArabic.isNullOrEmpty()) { RequestBody.create(text, priceDescriptionArabic ?: "") } else null
        val priceDescription: RequestBody? = if(!priceDescriptionEnglish.isNullOrEmpty()) { RequestBody.create(text, priceDescriptionEnglish ?: "") } else null
        val basePrice = RequestBody.create(text, uiEtProductDetailPrice.text.toString())
        val count = RequestBody.create(text, uiEtProductDetailAvailableCount.text.toString())
        val maxQuantity = RequestBody.create(text, uiEtProductDetailMaxQuanitiy.text.toString())
        // The product type is always sent as an empty part.
        val prodTypeId = RequestBody.create(text, "")
        // A checked switch sends the wallet constant; an unchecked switch sends the cash constant.
        val type = RequestBody.create(text, if (uiSwPayType.isChecked) Constants.NEW_PRODUCT_WALLET else Constants.NEW_PRODUCT_CASH)

        val isDelivery = RequestBody.create(text, if (uiSwFreeDelivery.isChecked) "true" else "false")
        val isStoreProduct = RequestBody.create(text, "true")
        // Options returned by the options screen take priority. Otherwise the model's current
        // options are serialised with toJson, so the server receives them as they were.
        val options = if (this.options == null || this.options == "") RequestBody.create(text, publicProductDetailsModel?.options.toJson()) else RequestBody.create(text, this.options ?: "")

        var productPicture : MultipartBody.Part? = null
        // A path containing BUCKET_PRODUCT_URL already refers to a stored picture, so no part is
        // built and null is sent. Only a newly picked local path is uploaded.
        if(this.productPicture != null && this.productPicture != "" && !isBucketURL(this.productPicture!!)){
            productPicture = createMultipart(this.productPicture!!)
        }

        this@PublicProductDetailActivity.showProgressDialog()
        RestAdapter.serviceApi.updateProduct(storeCode, productId, productPicture, arProductName, productName, arPriceDescription,priceDescription,
                basePrice, count, maxQuantity, prodTypeId, type, isDelivery, isStoreProduct, options).call { response, errorRes, status ->
            this@PublicProductDetailActivity.dismissProgress()
            // The progress dialog is dismissed first, whatever the status is.
            when (status) {
                // Success with a body closes the screen. Success with a null body shows the
                // generic error, and the screen stays in edit mode.
                Result.Success -> if (response != null) {
                    finish()
                } else {
                    this@PublicProductDetailActivity.showSomethingWrong()
                }
                // Failures are passed to the shared error handler and the screen stays open.
                Result.Failure -> errorRes.handle(this@PublicProductDetailActivity)
            }
        }
    }

    override fun onImageDelete(position: Int) {
    }

    /**
     * BUCKET_PRODUCT_URL both builds the preview host and marks pictures that are already stored,
     * as checked by isBucketURL. The two request codes tag this screen's camera and storage
     * permission requests.
     */
    companion object {
        private const val BUCKET_PRODUCT_URL = "s3-eu-west-1"
        private const val REQ_PERMISSION_CAMERA = 3300
        private const val REQ_PERMISSION_EXTERNAL_STORAGE = 3355
    }

}
