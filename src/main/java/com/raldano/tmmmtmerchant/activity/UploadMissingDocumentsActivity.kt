/*
 * Lets a merchant pick pictures for up to three documents (national ID, shop license, other
 * license) from the camera or the gallery, upload each one through AWSClient with a progress bar,
 * and then send the picked ones to the server. A tap on a document row opens the attachment dialog
 * with that document's request code, and the code stays bound through the permission check, the
 * PictureManager capture and onActivityResult. The three nullable path fields are the shared
 * state: handlePictureIntent writes them, and validateMissingDocuments and
 * getMissingDocumentsPaths read them. Registering needs at least one path; each set path becomes a
 * multipart part, and a successful response closes the screen.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import com.orhanobut.logger.Logger
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.dialog.ChatAttachmentTypeDialogFragment
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.manager.PictureManager
import com.raldano.tmmmtmerchant.manager.PictureManager.CaptureType
import com.raldano.tmmmtmerchant.service.AWSClient
import com.raldano.tmmmtmerchant.service.AWSClient.AwsTransferState
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.*
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_upload_missing_documents.*
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class UploadMissingDocumentsActivity : BaseActivity() {

    companion object {
        /**
         * Runtime permission request codes handed to PermissionManager.requestPermission; the
         * camera code covers both camera and storage, the storage code only storage.
         */
        private const val REQ_PERMISSION_CAMERA = 3300
        private const val REQ_PERMISSION_EXTERNAL_STORAGE = 3355
    }

    /**
     * Lazy, so the manager is built on first use, after the activity instance exists.
     */
    private val permissionManager by lazy { PermissionManager(this@UploadMissingDocumentsActivity) }
    private val awsClient by lazy { AWSClient.with(this@UploadMissingDocumentsActivity) }
    /**
     * Assigned in onCreate; every use goes through ?. so a call before then does nothing.
     */
    private var pictureManager: PictureManager? = null
    /**
     * Null until a picture comes back for that document; choosing again overwrites the earlier
     * path.
     */
    private var mNationalIqamahFilePath: String? = null
    private var shopLicense: String? = null
    private var otherLicense: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_upload_missing_documents)

        setupActionBar(uiTbMissingDocuments)

        // Created before setListener so that no click can reach a null manager.
        pictureManager = PictureManager(this@UploadMissingDocumentsActivity)

        setListener()
    }

    private fun setListener() {
        // Request codes: 2001 national ID, 2002 shop license, 2003 other license
        uiTvNationId.setOnClickListener { showAttachmentsDialog(Constants.REQUEST_CODE_NATIONAL_ID) }
        uiTvShopLicense.setOnClickListener { showAttachmentsDialog(Constants.REQUEST_CODE_SHOP_LICENSE) }
        uiTvOtherLicense.setOnClickListener { showAttachmentsDialog(Constants.REQUEST_CODE_OTHER_LICENSE) }
        uiBtnDocumentsRegister.setOnClickListener { validateMissingDocuments() }
    }

    private fun showAttachmentsDialog(requestCode: Int) {
        // The callback closes over requestCode, so the dialog's choice is applied to the document
        // row that was tapped.
        val dialog = ChatAttachmentTypeDialogFragment.newInstance(false, actionAddAttachment(requestCode))
        dialog.show(fragmentManager, ChatAttachmentTypeDialogFragment.TAG)
    }

    /**
     * Returns a closure rather than acting at once: CAMERA maps to actionOpenCamera and FILE to
     * actionOpenGallery, both with the captured requestCode.
     */
    private fun actionAddAttachment(requestCode: Int): (ChatAttachmentTypeDialogFragment.AttachmentType) -> Unit {
        return { it ->
            when (it) {
                ChatAttachmentTypeDialogFragment.AttachmentType.CAMERA -> actionOpenCamera(requestCode)
                ChatAttachmentTypeDialogFragment.AttachmentType.FILE -> actionOpenGallery(requestCode)
            }
        }
    }

    private fun actionOpenGallery(requestCode: Int) {
        // The gallery needs storage only, while the camera path below needs both camera and
        // storage.
        if (!permissionManager.hasPermissions(Permission.STORAGE)) {
            showRequestPermissionDialog(R.string.msg_permission_request_for_gallery) {
                permissionManager.requestPermission(REQ_PERMISSION_EXTERNAL_STORAGE, Permission.STORAGE)
            }
            // Returns even when the user taps allow, so the picker is not opened in this call and
            // the row must be tapped again.
            return
        }

        pictureManager?.captureImage(CaptureType.GALLERY, requestCode)
    }

    private fun actionOpenCamera(requestCode: Int) {
        if (!permissionManager.hasPermissions(Permission.CAMERA, Permission.STORAGE)) {
            showRequestPermissionDialog(R.string.msg_permission_request_for_camera) {
                permissionManager.requestPermission(REQ_PERMISSION_CAMERA, Permission.CAMERA, Permission.STORAGE)
            }
            return
        }

        pictureManager?.captureImage(CaptureType.CAMERA, requestCode)
    }


    /**
     * The decline button has no listener, so it only dismisses the dialog and nothing is
     * requested.
     */
    private fun showRequestPermissionDialog(@StringRes messageId: Int, block: () -> Unit) {
        AlertDialog.Builder(this)
                .setMessage(getString(messageId))
                .setPositiveButton(R.string.str_allow) { _, _ -> block() }
                .setNegativeButton(R.string.str_decline, null)
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // PictureManager passes back the path together with the request code the capture was
        // started with; the upload is started before the path is stored.
        pictureManager?.onResult(requestCode, resultCode, data, { path: String?, requestCode: Int ->
            awsClient.uploadPicture(File(path), onUploadPicture())
            handlePictureIntent(requestCode, path!!)
        })
    }

    /**
     * A request code that matches none of the three branches is ignored, so no path is stored and
     * no tick is shown.
     */
    private fun handlePictureIntent(requestCode: Int, path: String) {
        when (requestCode) {
            Constants.REQUEST_CODE_NATIONAL_ID -> {
                mNationalIqamahFilePath = path
                ivTickNationalId.visible()
            }
            Constants.REQUEST_CODE_SHOP_LICENSE -> {
                shopLicense = path
                ivTickShopLicense.visible()
            }
            Constants.REQUEST_CODE_OTHER_LICENSE -> {
                otherLicense = path
                ivTickOtherLicense.visible()
            }
        }
    }

    /**
     * STARTED slides the bar in, IN_PROGRESS updates it, COMPLETED resets it to 0 and hides it,
     * and ERROR shows the generic error; every other state is ignored.
     */
    private fun onUploadPicture(): (state: AwsTransferState, bytesUploaded: Long, bytesTotal: Long, file: String) -> Unit {
        return { state, bytesUploaded, bytesTotal, file ->
            when (state) {
                AwsTransferState.STARTED -> {
                    uiPbTransferProgress.animateViewFromBottom()
                }
                AwsTransferState.IN_PROGRESS -> {
                    displayProgress(bytesUploaded, bytesTotal)
                }
                AwsTransferState.COMPLETED -> {
                    uiPbTransferProgress.progress = 0
                    uiPbTransferProgress.hideFromTop()
                }
                AwsTransferState.ERROR -> {
                    showSomethingWrong()
                }
                else -> Unit
            }
        }
    }

    private fun displayProgress(bytesUploaded: Long, bytesTotal: Long) {
        // Skips the early zero-byte report. Example: 512 of 2048 bytes gives 0.25 × 100 = 25, so
        // the bar shows 25.
        if (bytesUploaded != 0L) {
            val percentage = ((bytesUploaded.toDouble() / bytesTotal.toDouble()) * 100).toInt()
            Logger.i("uploaded: $bytesUploaded, total: $bytesTotal, percentage: $percentage")
            // The animated setProgress overload exists only from API 24 (N); older devices set the
            // value directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                uiPbTransferProgress.setProgress(percentage, true)
            else
                uiPbTransferProgress.progress = percentage
        }
    }

    private fun validateMissingDocuments(){
        // Blocks submission only when all three documents are missing; any single one is enough to
        // continue.
        if(mNationalIqamahFilePath == null && shopLicense == null && otherLicense == null) {
            val message = getString(R.string.str_select_atleast_one)
            showNegativeSnackBar(message)
        }else{
           getMissingDocumentsPaths()
        }
    }

    private fun getMissingDocumentsPaths(){
        // Null and empty paths both produce a null part, so that document is left out of the
        // request; the ?: is there because a mutable property can't be smart-cast after the null
        // check.
        val nationalID: MultipartBody.Part? = if (mNationalIqamahFilePath != null && mNationalIqamahFilePath != "") createMultipart(mNationalIqamahFilePath ?: "fd")
        else null

        val shopLicenceID: MultipartBody.Part? = if (shopLicense != null && shopLicense != "") {
            createMultipart(shopLicense ?: "fdds")
        }else{
            null
        }

        val otherLicenseID: MultipartBody.Part? = if (otherLicense != null &&  otherLicense != "") {
            createMultipart(otherLicense ?: "fdss")
        }else{
            null
        }

        // Sends the app code as a plain-text part next to the file parts.
        val appCode = RequestBody.create(MediaType.parse("text/plain"), Constants.APP_CODE)
        callServiceToUploadMissingDocuments(nationalID, shopLicenceID, otherLicenseID,appCode)
    }

    private fun callServiceToUploadMissingDocuments(nationalID: MultipartBody.Part?, shopLicenceID: MultipartBody.Part?, otherLicenseID: MultipartBody.Part?,appCode:RequestBody){
        // Dismissed as the first step of the callback, so the dialog closes whatever the result.
        showProgressDialog()

        RestAdapter.noAuthService.registerMissingDocuments(merchantPkid(),nationalID,shopLicenceID,otherLicenseID,appCode).call { response, error, result ->
            dismissProgress()
            when (result) {
                Result.Success -> {
                    // The block ends in true so that let gives a non-null value after finish() and
                    // the ?: runs only when the response body is null.
                    response?.let {
                        finish()
                        true
                    } ?: showSomethingWrong()
                }
                // Failures go to error.handle with this activity, and the screen stays open so the
                // user can try again.
                Result.Failure -> error.handle(this@UploadMissingDocumentsActivity)
            }
        }
    }
}
