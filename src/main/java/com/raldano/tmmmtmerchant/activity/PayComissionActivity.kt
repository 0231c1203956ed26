/*
 * Collects a commission payment receipt. The user picks a bank from a list fetched at startup,
 * enters a sender name and amount, and attaches a picture that is uploaded through AWSClient
 * before the receipt can be submitted. onCreate loads the bank names and wires the buttons. A
 * picture travels from the attachment chooser through a permission check to PictureManager, and
 * onActivityResult then starts the upload whose completion callback stores the object key.
 * validatePayComission submits only once a bank and that key are both present, and a successful
 * submission closes the screen; a separate voucher field posts its code and reports known error
 * codes.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.dialog.ChatAttachmentTypeDialogFragment
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.manager.PictureManager
import com.raldano.tmmmtmerchant.model.BankNamesModel
import com.raldano.tmmmtmerchant.model.PaymentReceiptModel
import com.raldano.tmmmtmerchant.service.AWSClient
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.getCurrentLanguage
import com.raldano.tmmmtmerchant.util.serviceApi
import com.raldano.tmmmtmerchant.util.TAG
import com.raldano.tmmmtmerchant.util.getString
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.listToArray
import com.raldano.tmmmtmerchant.util.logE
import com.raldano.tmmmtmerchant.util.openUrl
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.util.toast
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.util.clear
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_pay_commision.*

class PayComissionActivity : BaseActivity() {
    // Created on first use; both the gallery and the camera paths consult it before capturing.
    private val permissionManager by lazy { PermissionManager(this) }
    // Created on first use, which is when the first picked picture is uploaded.
    private val awsClient by lazy { AWSClient.with(this) }
    // Bank models from the last successful fetch; each success replaces the whole contents.
    private var bankNames= arrayListOf<BankNamesModel>()
    // Names offered by the bank picker, taken from bankar when the current language is Arabic and
    // from banken otherwise; filled by getBankName and read by selectBank.
    private var bankNamesEn= arrayListOf<String>()
    // Key reported by a completed upload; it stays null until then, and submission is refused
    // while it is null.
    private var payComissionImageKey: String? = null
    // Display text of the chosen bank, sent as-is in the receipt; null until the user picks one.
    private var selectedBankName: String? = null
    // Created in onCreate; because it is nullable, capture and result calls do nothing if it has
    // not been set yet.
    private var pictureManager: PictureManager? = null


    companion object {
        /**
         * Request codes passed to PermissionManager for the two permission prompts.
         */
        private const val REQ_PERMISSION_CAMERA = 3300
        private const val REQ_PERMISSION_EXTERNAL_STORAGE = 3355
        /**
         * Failure reason strings from the voucher service, matched in handleVoucherErrorCode.
         */
        private const val  NO_VOUCHER_FOUND="5557"
        private const val VOUCHER_APPLIED_ALREADY="5558"
        private const val VOUCHER_DISABLED="5559"
    }

    // Order matters: the layout must be set before the synthetic views and toolbar are used, and
    // PictureManager exists before any listener can reach it.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_commision)
        val toolbar = findViewById<Toolbar>(R.id.uiTbPayComission)
        setupActionBar(toolbar)
        pictureManager = PictureManager(this)
        getBankName()
        setListener()
    }

    private fun setListener() {
        uiBtnVoucher.setOnClickListener {
            checkVoucherValidation()
        }
        uiBtnBankNames.setOnClickListener {
           selectBank()
        }
        uiBtnReceiptSubmit.setOnClickListener{
            validatePayComission()
        }
        uiReceiptUpload.setOnClickListener{
            showAttachmentsDialog(Constants.REQUEST_CODE_RECIEPT)
        }
        uiBtnListOfBanks.setOnClickListener{
            this.openUrl("https://merchant-portal.example/banks/")
        }
        uiNearestSellingPoints.setOnClickListener{
            this.startActivityWithAnimation(VoucherActivity::class.java)
        }




    }

    // An empty code is ignored silently, with no request sent and no message shown.
    private fun checkVoucherValidation() {
       val voucherCode=etVoucherCode.getString()
       if(voucherCode.isNotEmpty()){
           callServiceToVoucher(voucherCode)
       }
    }

    private fun callServiceToVoucher(voucherCode : String){
        showProgressDialog()
        // On success, the field is cleared and a toast shown only when the response status equals
        // STATUS_SUCCESS; any other status shows nothing. On failure, a non-null reason is passed
        // on to be mapped to a message.
        serviceApi.voucherCodeService(voucherCode).call(callBack = { response, error, result ->
                dismissProgress()
                when (result) {
                    Result.Success -> {
                       if(response?.status?.equals(Constants.STATUS_SUCCESS)!!){
                           etVoucherCode.clear()
                           toast(R.string.str_voucher_applied_succesfully)
                       }
                    }
                    Result.Failure -> {
                        error?.reason?.let { handleVoucherErrorCode(it) }
                    }

                }
            })
    }

    // Any code other than the three known ones, for example "5560", falls through to the
    // expired-voucher message.
    private fun handleVoucherErrorCode(response: String) {
        when(response){
            NO_VOUCHER_FOUND->{
                showNegativeSnackBar(R.string.str_no_voucher_found)
            }
            VOUCHER_APPLIED_ALREADY->{
                showNegativeSnackBar(R.string.str_voucher_already_applied)
            }
            VOUCHER_DISABLED->{
                showNegativeSnackBar(R.string.str_voucher_diabled)
            }
            else->{
                showNegativeSnackBar(R.string.str_voucher_expired)
            }
        }
    }

    // Uses the no-auth service with a full URL. On success the models are replaced and one display
    // name per bank is appended to bankNamesEn: bankar for Arabic, and banken for English and any
    // other language. The progress dialog is dismissed before either branch runs.
    private fun getBankName() {
        showProgressDialog()
        RestAdapter.noAuthService.bankNamesService("https://napi2.merchant-portal.example/api/v1/bank/").call(callBack = { response, error, result ->
            dismissProgress()
            when (result) {
                Result.Success -> {
                    response?.data?.let {
                        bankNames.clear()
                        bankNames.addAll(it)
                        if(getCurrentLanguage()==Language.English){
                            for(i in 0 until bankNames.size) bankNamesEn.add(bankNames[i].banken.toString())
                        }
                        else if(getCurrentLanguage()==Language.ARABIC){
                            for(i in 0 until bankNames.size) bankNamesEn.add(bankNames[i].bankar.toString())
                        }
                        else{
                            for(i in 0 until bankNames.size) bankNamesEn.add(bankNames[i].banken.toString())
                        }

                    }
                }
                Result.Failure -> error.handle(this)
            }
        })

    }

    // Shows the display names as a list. Tapping an entry puts that name on the button and in
    // selectedBankName, so the receipt carries the localized text rather than a model.
    private fun selectBank() {
        val banks = listToArray(bankNamesEn)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.select_bank_name))
            .setItems(banks) { dialog, which ->
                uiBtnBankNames.text = banks[which]
                selectedBankName = banks[which]
                dialog.dismiss()
            }
            .create().show()
    }

    // requestCode is carried through the chooser to the capture call and comes back in
    // onActivityResult.
    private fun showAttachmentsDialog(requestCode: Int) {
        ChatAttachmentTypeDialogFragment.newInstance(
            isCustomerSupport = false,
            listener = actionAddAttachment(requestCode)
        ).show(fragmentManager, ChatAttachmentTypeDialogFragment.TAG)
    }

    // Builds the chooser callback, closing over requestCode: CAMERA goes to the camera path and
    // FILE to the gallery path.
    private fun actionAddAttachment(requestCode: Int): (ChatAttachmentTypeDialogFragment.AttachmentType) -> Unit {
        return { type: ChatAttachmentTypeDialogFragment.AttachmentType ->
            when (type) {
                // Any other attachment type is ignored.
                ChatAttachmentTypeDialogFragment.AttachmentType.CAMERA -> actionOpenCamera(requestCode)
                ChatAttachmentTypeDialogFragment.AttachmentType.FILE -> actionOpenGallery(requestCode)
                else -> {
                    //nothing
                }
            }
        }
    }

    // The gallery needs only STORAGE. Without it, the user first sees an explanation, and code
    // 3355 is requested only if they tap Allow.
    private fun actionOpenGallery(requestCode: Int) {
        if (permissionManager.hasPermissions(Permission.STORAGE)) {
            pictureManager?.captureImage(
                PictureManager.CaptureType.GALLERY,
                requestCode = requestCode
            )
        } else {
            showRequestPermissionDialog(R.string.msg_permission_request_for_gallery) {
                permissionManager.requestPermission(REQ_PERMISSION_EXTERNAL_STORAGE, Permission.STORAGE)
            }
        }
    }

    // The camera needs both CAMERA and STORAGE. If either is missing, both are requested together
    // under code 3300 after the user taps Allow.
    private fun actionOpenCamera(requestCode: Int) {
        if (permissionManager.hasPermissions(Permission.CAMERA, Permission.STORAGE)) {
            pictureManager?.captureImage(
                PictureManager.CaptureType.CAMERA,
                requestCode = requestCode
            )
        } else {
            showRequestPermissionDialog(R.string.msg_permission_request_for_camera) {
                permissionManager.requestPermission(
                    REQ_PERMISSION_CAMERA,
                    Permission.CAMERA,
                    Permission.STORAGE
                )
            }
        }
    }

    // Allow runs block; Decline only closes the dialog, so nothing is requested.
    private fun showRequestPermissionDialog(@StringRes string: Int, block: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(getString(string))
            .setPositiveButton(R.string.str_allow, { _, _ -> block() })
            .setNegativeButton(R.string.str_decline, null)
            .show()
    }


    // super runs first. PictureManager decides whether the result holds a picture and supplies its
    // path and request code. The upload starts before the tick is shown, and path must be non-null
    // when this callback runs.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The tick for request 2004 appears as soon as a picture is picked. payComissionImageKey
        // is cleared here and set only when this upload reports COMPLETED, so a submit before
        // then, or after it fails, fails the details check.
        pictureManager?.onResult(requestCode, resultCode, data, result = { path, req ->
            payComissionImageKey = null
            awsClient.uploadPictureLiveChatOrBankReciept(Constants.MY_S3_STORE_PAY_COMISSION,
                java.io.File(path),
                onUploadPicture()
            )
            handlePictureIntent(req, path!!)
        })
    }

    // Only REQUEST_CODE_RECIEPT has a visible effect; other request codes change nothing here.
    private fun handlePictureIntent(requestCode: Int, path: String) {
        when (requestCode) {
            Constants.REQUEST_CODE_RECIEPT -> {
                uiUploadImageSuccess.visible()
            }
        }
    }

    // COMPLETED stores the reported fileName as the key. ERROR shows a generic message and leaves
    // the key null. Any other state changes nothing.
    private fun onUploadPicture(): (state: AWSClient.AwsTransferState, progress: Long, size: Long, fileName: String) -> Unit {
        return { state: AWSClient.AwsTransferState, progress: Long, size: Long, fileName: String ->
            when (state) {
                AWSClient.AwsTransferState.COMPLETED -> {
                    payComissionImageKey = fileName
                }

                // The key was cleared when this picture was picked.
                AWSClient.AwsTransferState.ERROR -> {

                    showSomethingWrong()
                }
            }
        }
    }

    // Reads the name and amount from their fields and combines them with the selected bank and the
    // image key. USER_TYPE and the empty strings fill the remaining positional fields.
    private fun getRecieptDetails(): PaymentReceiptModel {
        val senderName = id_ed_name.getString()
        val amount = uiEtAmount.getString()
        return PaymentReceiptModel(senderName, Constants.USER_TYPE, "", "", selectedBankName,
            amount, "",payComissionImageKey)
    }

    // The zero check compares the trimmed text to exactly "0": " 0 " shows the enter-amount
    // message, while "00" or "0.0" pass it. After that, the name and amount must be non-empty
    // after trimming, and both a bank and an uploaded image key must exist; otherwise the
    // fill-all-details message is shown.
    private fun validatePayComission() {

        logE(uiEtAmount.text.toString())
        logE(id_ed_name.text.toString())
        logE(selectedBankName)
        logE(payComissionImageKey)
        if (!(uiEtAmount.text.toString().trim()=="0")) {
            if (!(id_ed_name.text.toString().trim() == "") &&
                !(uiEtAmount.text.toString().trim() == "") &&
                selectedBankName != null &&
                payComissionImageKey!=null) {
                submitReciept(getRecieptDetails())
            } else {
            showNegativeSnackBar(getString(R.string.str_please_fill_all_details))
        }
        }else{
            showNegativeSnackBar(getString(R.string.str_please_enter_the_amount))
        }

    }

    // Sends the receipt through the no-auth service. Any success result closes the screen without
    // reading the response, and failures go to the shared error handler.
    private fun submitReciept(paymentReceiptModel: PaymentReceiptModel) {
        showProgressDialog()
        RestAdapter.noAuthService.PaymentReceiptServices(paymentReceiptModel).call(callBack = { response, error, result ->
            dismissProgress()
            when (result) {
                Result.Success -> {
                        finish()
                    }

                Result.Failure -> error.handle(this)
            }
        })

    }
}
