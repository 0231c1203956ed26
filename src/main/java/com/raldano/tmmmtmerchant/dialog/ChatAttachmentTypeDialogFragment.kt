/*
 * Presents a title-less dialog of attachment choices and reports the picked one through a callback
 * the caller supplies. newInstance stores the customer-support flag in the arguments but keeps the
 * callback only as a field. onViewCreated makes the voice entry visible when that flag is set and
 * the location entry visible when hosted by ChatActivity, then wires all four rows. Every row
 * click runs actionItemClick, which hands its AttachmentType to the callback and closes the
 * dialog.
 */
package com.raldano.tmmmtmerchant.dialog

import android.app.DialogFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.activity.ChatActivity
import com.raldano.tmmmtmerchant.util.visible

class ChatAttachmentTypeDialogFragment : DialogFragment() {

    private var onClickListener: onAttachmentItemClickListener? = null

    /**
     * Read lazily from the arguments set by newInstance; a missing key counts as false, so the
     * voice entry is then not made visible.
     */
    private val isFromCustomerSupport by lazy { arguments.getBoolean(KEY_CUSTOMER_SUPPORT, false) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Window features must be requested before content is set, so this is done before the
        // inflated view is returned.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_fragment_chat_attachment_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        if (isFromCustomerSupport) this.view.findViewById<LinearLayout>(R.id.uiLlVoice).visible()
        // The location entry is shown only in the order chat, whose handler starts the address picker.
        if (activity is ChatActivity) this.view.findViewById<LinearLayout>(R.id.uiLlLocation).visible()

        this.view.findViewById<LinearLayout>(R.id.uiLlCamera).setOnClickListener { actionItemClick(ChatAttachmentTypeDialogFragment.AttachmentType.CAMERA) }

        this.view.findViewById<LinearLayout>(R.id.uiLlFiles).setOnClickListener { actionItemClick(ChatAttachmentTypeDialogFragment.AttachmentType.FILE) }

        this.view.findViewById<LinearLayout>(R.id.uiLlVoice).setOnClickListener { actionItemClick(ChatAttachmentTypeDialogFragment.AttachmentType.VOICE) }

        this.view.findViewById<LinearLayout>(R.id.uiLlLocation).setOnClickListener { actionItemClick(ChatAttachmentTypeDialogFragment.AttachmentType.LOCATION) }
    }

    /**
     * The callback runs before dismiss, and the safe call means a dialog with no callback still
     * closes on any click.
     */
    private fun actionItemClick(type: ChatAttachmentTypeDialogFragment.AttachmentType) {
        onClickListener?.invoke(type)
        dismiss()
    }

    enum class AttachmentType {
        CAMERA, FILE, VOICE, LOCATION
    }

    companion object {

        private const val KEY_CUSTOMER_SUPPORT = "key.customer.support"

        fun newInstance(isCustomerSupport: Boolean, listener: onAttachmentItemClickListener): ChatAttachmentTypeDialogFragment {
            return ChatAttachmentTypeDialogFragment()
                    .apply {
                        arguments = Bundle(1).apply { putBoolean(KEY_CUSTOMER_SUPPORT, isCustomerSupport) }
                        this.onClickListener = listener
                    }
        }
    }
}

typealias onAttachmentItemClickListener = (attachmentType: ChatAttachmentTypeDialogFragment.AttachmentType) -> Unit
