/*
 * Bottom sheet dialog whose title, message, link, image and two buttons are set through Builder,
 * which writes straight into the private fields of one fragment instance. onViewCreated then fills
 * each view from those fields or hides it, so they must be set before show. Show and the companion
 * dismiss both find the dialog by one fixed tag in the activity's support fragment manager, and
 * show skips when that tag is already attached. Each button dismisses the dialog first, then calls
 * its listener if one was given.
 */
package com.raldano.tmmmtmerchant.beautify

import android.app.Activity
import android.os.Bundle
import android.support.design.widget.BottomSheetDialogFragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.util.gone

import kotlinx.android.synthetic.main.fragment_bottom_dialog.view.*

class BottomDialogFragment : BottomSheetDialogFragment() {

    // Each stays null unless set through Builder and is not saved in a Bundle, so a fragment
    // recreated by the system starts with all of them null and hides every optional view.
    private var title: String? = null
    private var message: String? = null
    private var positiveButtonText: String? = null
    private var negativeButtonText: String? = null
    private var imageUrl: String? = null
    private var urlString: String? = null
    private var positiveButtonListener: View.OnClickListener? = null
    private var negativeButtonListener: View.OnClickListener? = null

    companion object {
        private val TAG = "BottomDialogFragmentNew"

        /**
         * Finds the dialog by TAG and dismisses it; a plain Activity or a missing fragment leaves
         * nothing to do, and any failure is printed rather than thrown.
         */
        fun dismiss(activity: Activity) {
            try {
                if (activity is AppCompatActivity) {
                    val fragment = activity.supportFragmentManager
                            .findFragmentByTag(TAG)
                    if (fragment != null) {
                        (fragment as BottomDialogFragment).dismiss()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bottom_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setListeners()
        setDialogSettings()
    }

    // Called from onViewCreated, where view is already set, so the non-null assertion holds there.
    private fun setListeners() = view!!.run {
        uiBtnPositive.setOnClickListener {
            dismiss()
            positiveButtonListener?.onClick(it)
        }
        uiBtnNegative.setOnClickListener {
            dismiss()
            negativeButtonListener?.onClick(it)
        }
    }

    private fun setDialogSettings() = this.view!!.run {
        title?.let {
            uiTvTitle.text = it
        } ?: run {
            uiTvTitle.gone()
            uiViewTitleDivider.gone()
        }
        message?.let {
            uiTvContent.text = it
        } ?: uiTvContent.gone()
        urlString?.let {
            uiTvLink.text = it
        } ?: uiTvLink.gone()
        imageUrl?.let {
            // An empty URL keeps the image view visible but loads nothing; only null hides it.
            if (it.isNotEmpty())
                Glide.with(this@BottomDialogFragment)
                        .load(it)
                        .into(uiIvImage)
        } ?: uiIvImage.gone()
        positiveButtonText?.let {
            uiBtnPositive.text = it
        } ?: uiBtnPositive.gone()
        negativeButtonText?.let {
            uiBtnNegative.text = it
        } ?: uiBtnNegative.gone()
    }

    fun show(activity: Activity) {
        try {
            // Shows only in an AppCompatActivity and only when no fragment with this tag is
            // attached, so repeated calls do not stack dialogs. A dismissed one is removed first.
            (activity as? AppCompatActivity)?.supportFragmentManager?.executePendingTransactions()
            if (activity is AppCompatActivity
                    && activity.supportFragmentManager.findFragmentByTag(TAG) == null) {
                show(activity.supportFragmentManager,
                        TAG)
            }
        } catch (e: Exception) {
            // A show after the activity's state is saved makes the commit throw
            // IllegalStateException, which ends up here.
            e.printStackTrace()
        }

    }

    class Builder {
        /**
         * One instance per Builder; create returns that same instance, so setters called after
         * create still change it.
         */
        private val dialog = BottomDialogFragment()

        fun setTitle(title: String?): Builder {
            dialog.title = title
            return this
        }

        fun setMessage(message: String?): Builder {
            dialog.message = message
            return this
        }

        fun setPositiveButton(text: String?, onClickListener: View.OnClickListener?): Builder {
            dialog.positiveButtonText = text
            dialog.positiveButtonListener = onClickListener
            return this
        }

        fun setNegativeButton(text: String?, onClickListener: View.OnClickListener?): Builder {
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

        fun create(): BottomDialogFragment {
            return dialog
        }
    }
}
