/*
 * Collects a merchant's registration details: name, IBAN, a bank and a city picked from lists
 * fetched from the server, and three document images. onCreate reads the country code and mobile
 * number from the launching intent, starts the city and bank fetches, and wires the click
 * listeners. Each attachment button opens a camera-or-file chooser tagged with its own request
 * code. That code goes through PictureManager and comes back through onActivityResult into
 * handlePictureIntent, which stores the file path and shows a tick. Register validates the inputs,
 * builds the text and file parts and posts them; on success a dialog leads on to
 * ActivationActivity.
 */
package com.raldano.tmmmtmerchant.activity

import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v7.app.AlertDialog
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.dialog.ChatAttachmentTypeDialogFragment
import com.raldano.tmmmtmerchant.enums.Language
import com.raldano.tmmmtmerchant.enums.Permission
import com.raldano.tmmmtmerchant.enums.Result
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.manager.PictureManager
import com.raldano.tmmmtmerchant.model.BankNamesModel
import com.raldano.tmmmtmerchant.model.CitiesNamesModel
import com.raldano.tmmmtmerchant.service.RestAdapter
import com.raldano.tmmmtmerchant.util.call
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.generateAuthToken
import com.raldano.tmmmtmerchant.util.getCurrentLanguage
import com.raldano.tmmmtmerchant.util.getPreferenceManager
import com.raldano.tmmmtmerchant.util.getString
import com.raldano.tmmmtmerchant.util.TAG
import com.raldano.tmmmtmerchant.util.handle
import com.raldano.tmmmtmerchant.util.listToArray
import com.raldano.tmmmtmerchant.util.createMultipart
import com.raldano.tmmmtmerchant.util.showNegativeSnackBar
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.util.showSomethingWrong
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation
import com.raldano.tmmmtmerchant.util.visible
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_register_new.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import java.util.Date
import java.util.TimeZone

class RegisterActivity : BaseActivity() {
	
	/**
	 * Raw bank models from the server; bankNamesLanguage holds only the display strings the picker
	 * shows, and it skips null names, so its indices need not line up with this list.
	 */
	private var bankNames=ArrayList<BankNamesModel>()
	private var bankNamesLanguage=ArrayList<String>()
	/**
	 * Provinces as returned by the server, each holding its own cities; citiesNamesLang is every
	 * city across all provinces flattened into one list of names for the current language.
	 */
	private var citiesNames=ArrayList<CitiesNamesModel>()
	private var citiesNamesLang=ArrayList<String>()
	/**
	 * Set only in getBundleValues, so onCreate must call that first; reading either field before
	 * then throws UninitializedPropertyAccessException.
	 */
	private lateinit var bundleCountryCode: String
	private lateinit var bundleMobileNumber: String
	
	// Misc vars
	private var shopLicense: String? = null
	/**
	 * File paths filled in by handlePictureIntent; each stays null until its document is picked,
	 * and validateRegister needs all three before submitting.
	 */
	private var otherLicense: String? = null
	private var mNationalIqamahFilePath: String? = null
	/**
	 * Created on first use rather than at construction.
	 */
	private val permissionManager: PermissionManager by lazy { PermissionManager(this) }
	/**
	 * Assigned in setUpUI; the ?. calls elsewhere do nothing while it is null.
	 */
	private var pictureManager: PictureManager? = null
	
	/**
	 * The order matters: bundle values come first because getCitiesName and setUpUI read the
	 * lateinit fields.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_register_new)
		getBundleValues()
		getCitiesName()
		setUpUI()
		getBankName()
		setListener()
	}
	
	private fun setUpUI() {
		pictureManager = PictureManager(this)
		// Shows the bare mobile number, without the country code.
		ed_reg_phno.text = bundleMobileNumber
	}
	
	private fun getBundleValues() {
		val intent = intent
		if (intent != null) {
			bundleCountryCode = intent.getStringExtra("countryCode")
			bundleMobileNumber = intent.getStringExtra("mobileNumber")
		}
	}
	
	// Request codes: 2001 national id / iqamah, 2002 shop licence, 2003 other licence
	private fun setListener() {
		uiBtnRegister.setOnClickListener { validateRegister() }
		// Each button passes its own request code, which comes back in handlePictureIntent and
		// decides which path field and tick it sets.
		ibtn_national_id.setOnClickListener { showAttachmentsDialog(Constants.REQUEST_CODE_NATIONAL_ID) }
		ibtn_shop_id.setOnClickListener { showAttachmentsDialog(Constants.REQUEST_CODE_SHOP_LICENSE) }
		ibtn_other_id.setOnClickListener { showAttachmentsDialog(Constants.REQUEST_CODE_OTHER_LICENSE) }
		uiTvBankName.setOnClickListener { selectBank()}
		uiTvCityName.setOnClickListener { selectCities()}
	}
	
	/**
	 * Lists whatever names have loaded so far; before the fetch succeeds the list is empty.
	 */
	private fun selectBank() {
		val bankNamesArray = listToArray(bankNamesLanguage)
		AlertDialog.Builder(this).setTitle(getString(R.string.select_bank_name))
			.setItems(bankNamesArray) { dialog, item ->
				uiTvBankName.text = bankNamesArray[item]
				dialog.dismiss()
			}.create().show()
	}
	
	private fun selectCities() {
		val citiesNameArray = listToArray(citiesNamesLang)
		AlertDialog.Builder(this).setTitle(getString(R.string.str_select_city))
			.setItems(citiesNameArray) { dialog, item ->
				uiTvCityName.text = citiesNamesLang[item]
				dialog.dismiss()
			}.create().show()
	}
	
	private fun showAttachmentsDialog(requestCode: Int) {
		ChatAttachmentTypeDialogFragment.newInstance(false, actionAddAttachment(requestCode))
			.show(fragmentManager, ChatAttachmentTypeDialogFragment.TAG)
	}
	
	/**
	 * Returns a closure that captures the request code, so the dialog's choice alone decides
	 * camera or file while the document slot stays fixed.
	 */
	private fun actionAddAttachment(requestCode: Int): (ChatAttachmentTypeDialogFragment.AttachmentType) -> Unit
	{
		return {
			when (it) {
				ChatAttachmentTypeDialogFragment.AttachmentType.CAMERA -> actionOpenCamera(requestCode)
				ChatAttachmentTypeDialogFragment.AttachmentType.FILE -> actionOpenGallery(requestCode)
			}
		}
	}
	
	/**
	 * Only the name is trimmed before the check, so a name of only spaces counts as empty; the
	 * three path checks are what let getRegisterDatas use !! on them.
	 */
	private fun validateRegister() {
		if (uiEtRegName.text.toString()?.trim() != "" && uiEtIBAN.text.toString() != "" && mNationalIqamahFilePath != null && shopLicense != null && otherLicense != null) {
			getRegisterDatas()
		} else {
			this.showNegativeSnackBar(getString(R.string.str_please_fill_all_details))
		}
	}
	
	private fun getRegisterDatas() {
		// Prefixes "+" to the code from the intent, for example "44" becomes "+44"; the token
		// below is built from this and the bare number.
		val countryCodePlusMobile = "+$bundleCountryCode"
		val authToken = generateAuthToken(countryCodePlusMobile,bundleMobileNumber)
		val fcmId = getPreferenceManager().getFcmId()
		// getOffset gives milliseconds for the current moment, daylight saving included, and this
		// sends whole seconds: UTC+3 gives 10800000 / 1000 = "10800".
		val timeZone = ((TimeZone.getDefault().getOffset(Date().time) / 1000).toString())
		
		val countryCode = RequestBody.create(MediaType.parse("text/plain"), countryCodePlusMobile)
		val phone = RequestBody.create(MediaType.parse("text/plain"), bundleMobileNumber)
		val regName = RequestBody.create(MediaType.parse("text/plain"), uiEtRegName.getString())
		val timeOffset = RequestBody.create(MediaType.parse("text/plain"), timeZone)
		val iBAN = RequestBody.create(MediaType.parse("text/plain"), uiEtIBAN.getString())
		val deviceToken = RequestBody.create(MediaType.parse("text/plain"), fcmId)
		val auth = RequestBody.create(MediaType.parse("text/plain"), authToken)
		val appCode = RequestBody.create(MediaType.parse("text/plain"), Constants.APP_CODE)
		val type = RequestBody.create(MediaType.parse("text/plain"), Constants.USER_TYPE)
		// Latitude and longitude are always sent as "0.0".
		val lat = RequestBody.create(MediaType.parse("text/plain"), "0.0")
		val lng = RequestBody.create(MediaType.parse("text/plain"), "0.0")
		//image files
		val nationalIqmaha = createMultipart(mNationalIqamahFilePath!!)
		val shopLicense = createMultipart(this.shopLicense!!)
		val otherLicense = createMultipart(this.otherLicense!!)
		callServiceToCreateNewUser(countryCode,phone,regName,timeOffset,iBAN,deviceToken,auth,appCode,type,lat,lng,nationalIqmaha,shopLicense,otherLicense)
	}
	
	private fun callServiceToCreateNewUser(countryCode: RequestBody,
										   phone: RequestBody,
										   regName: RequestBody,
										   timeOffset: RequestBody,
										   iBAN: RequestBody,
										   deviceToken: RequestBody,
										   auth: RequestBody,
										   appCode: RequestBody,
										   type: RequestBody,
										   lat: RequestBody,
										   lng: RequestBody,
										   nationalIqmaha: MultipartBody.Part,
										   shopLicense: MultipartBody.Part,
										   otherLicense: MultipartBody.Part) {
		this.showProgressDialog()
		// The arguments follow the register call's own order (name before phone, files before lat
		// and lng), not the order of this method's parameters.
		val call = RestAdapter.noAuthService.register(countryCode,regName,phone,timeOffset,iBAN,deviceToken,auth,appCode,type,nationalIqmaha,shopLicense,otherLicense,lat,lng)
		// The progress dialog is dismissed before either branch runs; neither response body is
		// read here.
		call.call { response, errorResponse, result ->
			this.dismissProgress()
			when (result) {
				Result.Success -> showRegisteredSuccessfulDialog()
				Result.Failure -> this.showSomethingWrong()
			}
		}
	}
	
	/**
	 * Passes the country code on with its "+" already added, unlike the bare code this activity
	 * received, and starts the next screen only when OK is tapped.
	 */
	private fun showRegisteredSuccessfulDialog() {
		val intent = Intent(this, ActivationActivity::class.java)
		intent.putExtra("countryCode", "+$bundleCountryCode")
		intent.putExtra("mobileNumber", bundleMobileNumber)
		val dialog = AlertDialog.Builder(this)
		dialog.setIcon(R.mipmap.ic_launcher)
		dialog.setTitle(R.string.app_name)
		dialog.setMessage(R.string.msg_register_success)
		dialog.setPositiveButton(R.string.str_ok) { _, _ -> this.startActivityWithAnimation(intent) }
		dialog.show()
	}
	
	/*Open Gallery*/
	private fun actionOpenGallery(requestCode: Int) {
		// Gallery needs storage permission only; without it an explanation dialog appears, and
		// Allow requests the permission under the storage request code.
		if (permissionManager.hasPermissions(Permission.STORAGE)) pictureManager?.captureImage(PictureManager.CaptureType.GALLERY, requestCode)
		else showRequestPermissionDialog(R.string.msg_permission_request_for_gallery) { permissionManager.requestPermission(REQ_PERMISSION_EXTERNAL_STORAGE, Permission.STORAGE) }
	}
	
	/*Open Camera*/
	private fun actionOpenCamera(requestCode: Int) {
		// Camera needs both camera and storage permission and is requested together under the
		// camera request code.
		if (permissionManager.hasPermissions(Permission.CAMERA, Permission.STORAGE)) pictureManager?.captureImage(PictureManager.CaptureType.CAMERA, requestCode)
		else showRequestPermissionDialog(R.string.msg_permission_request_for_camera) { permissionManager.requestPermission(REQ_PERMISSION_CAMERA, Permission.CAMERA, Permission.STORAGE) }
	}
	
	/**
	 * The decline button has no listener, so it only closes the dialog.
	 */
	private fun showRequestPermissionDialog(@StringRes string: Int, block: () -> Unit) {
		AlertDialog.Builder(this).setMessage(getString(string))
			.setPositiveButton(R.string.str_allow) { _, _ -> block() }
			.setNegativeButton(R.string.str_decline, null).show()
	}
	
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		// PictureManager hands back the picked file path along with the request code that started
		// the capture, and the path is assumed non-null.
		pictureManager?.onResult(requestCode, resultCode, data) { file, requestId -> handlePictureIntent(requestId, file!!) }
	}
	
	/**
	 * Request ids other than the three document codes are ignored.
	 */
	private fun handlePictureIntent(requestId: Int, file: String) {
		when (requestId) {
			Constants.REQUEST_CODE_NATIONAL_ID -> {
				mNationalIqamahFilePath = file
				ivNationTick.visible()
			}
			Constants.REQUEST_CODE_SHOP_LICENSE -> {
				shopLicense = file
				ivShopTick.visible()
			}
			Constants.REQUEST_CODE_OTHER_LICENSE -> {
				ivOthersTick.visible()
				otherLicense = file
			}
		}
	}
	
	/**
	 * Replaces bankNames on each success but appends to the display list; Arabic uses bankar, and
	 * English or any other language uses banken, with null names skipped.
	 */
	private fun getBankName() {
		this.showProgressDialog()
		val call = RestAdapter.noAuthService.bankNamesService("https://api.example/api/v1/bank/")
		call.call { response, errorResponse, result ->
			this.dismissProgress()
			when (result) {
				Result.Success -> {
					val datas = response?.data
					datas?.let {
						bankNames.clear()
						bankNames.addAll(it)
						if (this@RegisterActivity.getCurrentLanguage()==Language.English) {
							for(i in 0 until bankNames.size){
								if(bankNames[i].banken != null) {
									bankNamesLanguage.add(bankNames[i].banken.toString())
								}
							}
						} else if (this@RegisterActivity.getCurrentLanguage()==Language.ARABIC) {
							for(i in 0 until bankNames.size){
								if(bankNames[i].bankar != null) {
									bankNamesLanguage.add(bankNames[i].bankar.toString())
								}
							}
						} else {
							for(i in 0 until bankNames.size){
								if(bankNames[i].banken != null) {
									bankNamesLanguage.add(bankNames[i].banken.toString())
								}
							}
						}
					}
				}
				Result.Failure -> errorResponse.handle(this)
			}
		}
	}
	
	
	/**
	 * Uses no progress dialog of its own; the URL ends in "+" plus the country code from the
	 * intent.
	 */
	private fun getCitiesName() {
		
		val call = RestAdapter.noAuthService.citiesNamesService("https://api.example/api/v1/city/provinces/"+"+"+bundleCountryCode)
		call.call { response, errorResponse, result ->
			this.dismissProgress()
			when (result) {
				Result.Success -> {
					val datas = response?.data
					datas?.let {
						citiesNames.clear()
						// Each city adds one entry: the Arabic name when the app is in Arabic,
						// otherwise English, and an empty string if that name is null.
						if(it.size>0) {
							citiesNames.addAll(it)
							for(i in citiesNames) {
								val cityNames = i.cities
								cityNames?.let {
									for(j in it){
										val cityNamesAr = j.cityAr
										val cityNamesEn = j.cityEn
										if (this@RegisterActivity.getCurrentLanguage()==Language.ARABIC) {
											citiesNamesLang.add(cityNamesAr?:"")
										} else {
											citiesNamesLang.add(cityNamesEn?:"")
										}
									}
								}
							}
						}
					}
				}
				Result.Failure -> errorResponse.handle(this)
			}
		}
	}
	
	/**
	 * Request codes used only for runtime permission requests, apart from the three attachment
	 * codes.
	 */
	companion object {
		private const val REQ_PERMISSION_CAMERA: Int  = 3300
		private const val REQ_PERMISSION_EXTERNAL_STORAGE: Int = 3355
	}
}
