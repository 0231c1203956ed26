/*
 * Shows the terms and conditions page in a WebView with JavaScript and automatic image loading
 * turned on. A nested WebViewClient shows a progress dialog when the terms URL starts loading and
 * dismisses it when that URL finishes.
 */
package com.raldano.tmmmtmerchant.activity

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.util.dismissProgress
import com.raldano.tmmmtmerchant.util.showProgressDialog
import com.raldano.tmmmtmerchant.warehouse.Constants
import kotlinx.android.synthetic.main.activity_terms_and_conditions.*

class TermsAndConditionsActivity : BaseActivity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_terms_and_conditions)
        setupActionBar(uiTermsAndConditionsToolbar)
        with(uiWebTermsAndConditions) {
            // The client is set before loadUrl, so the start of the first page load reaches it.
            webViewClient = TermsWebClient()
            settings.loadsImagesAutomatically = true
            settings.javaScriptEnabled = true
            loadUrl(Constants.URL_TERMS_AND_CONDITIONS)
        }
    }

    // shows a progress dialog while the terms page loads
    internal inner class TermsWebClient : WebViewClient() {

        override fun onPageStarted(view: WebView?, url: String, favicon: Bitmap?) {
            // Only the exact terms URL shows the dialog, so pages opened from links inside the
            // view load without one.
            if (url == Constants.URL_TERMS_AND_CONDITIONS) {
                this@TermsAndConditionsActivity.showProgressDialog()
            }
        }

        override fun onPageFinished(view: WebView?, url: String) {
            if (url == Constants.URL_TERMS_AND_CONDITIONS) {
                this@TermsAndConditionsActivity.dismissProgress()
            }
        }
    }
}
