/*
 * Shows a bottom sheet with an optional title, an optional message and up to two buttons,
 * configured through the nested Builder. Builder writes straight into the private fields of a
 * single fragment instance. onViewCreated reads those fields, hides every view whose text is null,
 * and wires each button to dismiss the sheet and then run its callback. Both show and the
 * companion dismiss look the sheet up by a fixed tag in the activity's support fragment manager,
 * so it can be closed without a reference to it. Both act only when the activity is an
 * AppCompatActivity.
 */
package com.raldano.tmmmtmerchant.dialog

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.util.delayAction
import com.raldano.tmmmtmerchant.util.gone
import kotlinx.android.synthetic.main.bottom_sheet_dialog.*

class BottomDialogFragmentNew : BottomSheetDialogFragment() {

	companion object {
		private const val TAG = "BottomDialogFragmentNew"
		fun dismiss(activity: Activity) {
			try {
				if (activity is AppCompatActivity) {
					// The nullable cast lets a missing fragment pass as null. A fragment of
					// another type under this tag throws, and that exception is caught below.
					val oldBottomSheetDialogFragment = activity.supportFragmentManager
							.findFragmentByTag(TAG) as BottomDialogFragmentNew?
					oldBottomSheetDialogFragment?.dismiss()
				}
			} catch (e: Exception) {
				e.printStackTrace()
			}
		}
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.bottom_sheet_dialog, container, false)
	}

	// Supplies the SheetDialog style as the theme of the dialog this fragment creates.
	override fun getTheme(): Int = R.style.SheetDialog

	// These fields are set only through Builder before the sheet is shown, and they are not stored
	// in the arguments.
	private var title: String? = null
	private var message: String? = null
	private var positiveButtonText: String? = null
	private var negativeButtonText: String? = null
	private var storeCode: String? = null
	private var positiveButtonListener: (() -> Unit)? = null
	private var negativeButtonListener: (() -> Unit)? = null

	private var imageUrl: String? = null
	private var urlString: String? = null

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		setListeners()
		setDialogSettings()
	}

	fun show(activity: Activity) {
		try {
			// The sheet is added only when no fragment with this tag is found, which keeps
			// repeated calls from stacking copies.
			if (activity is AppCompatActivity
					&& activity.supportFragmentManager.findFragmentByTag(TAG) == null) {
				show(activity.supportFragmentManager, TAG)
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	private fun setListeners() {
		delayAction(1000){
			check.check()
		}
		uiBtnPositive.setOnClickListener {
			// Each button closes the sheet before running its callback. A null callback just
			// closes it.
			dismiss()
			positiveButtonListener?.invoke()
		}
		uiBtnNegative.setOnClickListener {
			dismiss()
			negativeButtonListener?.invoke()
		}
	}

	private fun setDialogSettings() {
		// One flag is reused for all four views and reset before each. For example, a null title
		// and a set message hide uiTvTitle but fill and keep uiTvContent.
		var isDataAvailable = false
		title?.let {
			uiTvTitle.text = it
			isDataAvailable = true
		}
		if (!isDataAvailable) uiTvTitle.gone()
		isDataAvailable = false
		message?.let {
			uiTvContent.text = it
			isDataAvailable = true
		}
		if (!isDataAvailable) uiTvContent.gone()
		isDataAvailable = false
		positiveButtonText?.let {
			uiBtnPositive.text = it
			isDataAvailable = true
		}
		if (!isDataAvailable) uiBtnPositive.gone()
		isDataAvailable = false
		negativeButtonText?.let {
			uiBtnNegative.text = it
			isDataAvailable = true
		}
		if (!isDataAvailable) uiBtnNegative.gone()
	}

	// Each Builder wraps one fragment created up front, and create returns that same instance, so
	// setters called after create still change it.
	class Builder {
		private val dialog = BottomDialogFragmentNew()

		fun setTitle(title: String?): Builder {
			dialog.title = title
			return this
		}

		fun setMessage(message: String?): Builder {
			dialog.message = message
			return this
		}

		fun setPositiveButton(text: String?, onClickListener: (() -> Unit)?): Builder {
			dialog.positiveButtonText = text
			dialog.positiveButtonListener = onClickListener
			return this
		}

		fun setNegativeButton(text: String?, onClickListener: (() -> Unit)?): Builder {
			dialog.negativeButtonText = text
			dialog.negativeButtonListener = onClickListener
			return this
		}

		fun setImage(imgUrl: String?): Builder {
			dialog.imageUrl = imgUrl
			return this
		}

		fun setLink(link: String?): Builder {
			dialog.urlString = link
			return this
		}

		fun setStoreCode(storeCode: String?): Builder {
			dialog.storeCode = storeCode
			return this
		}

		fun create(): BottomDialogFragmentNew {
			return dialog
		}
	}

}
