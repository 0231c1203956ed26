/*
 * Shows a title-less dialog for editing the user's display name and email, prefilled from the
 * stored profile. Update runs validate and, only if it passes, hands the two field texts to the
 * callback given to newInstance and closes; Cancel just closes. The profile is read when the
 * fragment object is built, so the form shows the data as it stood at that moment.
 */
package com.raldano.tmmmtmerchant.dialog

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.db.UserDbModel
import com.raldano.tmmmtmerchant.db.getUserProfileFromDB
import com.raldano.tmmmtmerchant.util.getString
import com.raldano.tmmmtmerchant.util.isEmpty
import com.raldano.tmmmtmerchant.util.showError

class ProfileEditDialogFragment : DialogFragment() {

    /**
     * Fetched once per instance at construction; a null profile leaves the name field empty.
     */
    private val userModel: UserDbModel? = getUserProfileFromDB()
    private var onUpdateListener: onUpdateListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_fragment_profile_edit, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Restored by the system without its listener, it closes rather than take an edit it can't report.
        if (onUpdateListener == null) { dismiss(); return }
        this.view!!.findViewById<AppCompatEditText>(R.id.uiEtUserName).setText(userModel?.name ?: "")

        this.view!!.findViewById<AppCompatEditText>(R.id.uiEtEmail).setText(userModel?.email)

        this.view!!.findViewById<AppCompatTextView>(R.id.uiTvUpdate).setOnClickListener { actionUpdate() }

        this.view!!.findViewById<AppCompatTextView>(R.id.uiTvCancel).setOnClickListener { dismiss() }
    }

    private fun actionUpdate() {
        if (!validate()) return
        // Both texts are read from the fields at click time, so the callback gets what the user
        // typed rather than the stored profile.
        onUpdateListener?.invoke(view!!.findViewById<AppCompatEditText>(R.id.uiEtUserName).getString(), view!!.findViewById<AppCompatEditText>(R.id.uiEtEmail).getString())
        dismiss()
    }

    /**
     * Checks the name first and stops there, so at most one field shows an error at a time; a
     * failing branch returns whatever showError returns.
     */
    private fun validate(): Boolean {
        return when {
            view!!.findViewById<AppCompatEditText>(R.id.uiEtUserName).isEmpty() -> view!!.findViewById<AppCompatEditText>(R.id.uiEtUserName).showError(getString(R.string.error_invalid_name))
            view!!.findViewById<AppCompatEditText>(R.id.uiEtEmail).isEmpty() or
                    !Patterns.EMAIL_ADDRESS.matcher(view!!.findViewById<AppCompatEditText>(R.id.uiEtEmail).getString()).matches() -> view!!.findViewById<AppCompatEditText>(R.id.uiEtEmail).showError(getString(R.string.error_invalid_email))
            else                                                                  -> true
        }
    }

    companion object {
        /**
         * The listener is not saved in arguments, so a dialog the system recreates closes itself
         * in onViewCreated.
         */
        fun newInstance(doUpdateListener: onUpdateListener): DialogFragment {
            return ProfileEditDialogFragment()
                    .apply { this.onUpdateListener = doUpdateListener }
        }
    }
}

typealias onUpdateListener = (displayName: String, email: String) -> Unit
