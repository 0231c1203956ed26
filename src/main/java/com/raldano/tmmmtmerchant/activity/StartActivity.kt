/*
 * Runs the entry screen. On creation it inflates the layout, plays a circular reveal on the
 * authentication button, asks for the GPS, phone, storage, camera and audio permissions unless
 * PermissionManager reports them held, and underlines the terms link. It then wires three click
 * handlers: a store search link, the terms screen and authentication.
 */
package com.raldano.tmmmtmerchant.activity

import android.graphics.Paint
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.enums.Permission.*
import com.raldano.tmmmtmerchant.manager.PermissionManager
import com.raldano.tmmmtmerchant.util.circleReveal
import com.raldano.tmmmtmerchant.util.openUrl
import com.raldano.tmmmtmerchant.util.startActivityWithAnimation

class StartActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)
        val uiBtnStartAuthentication = findViewById<Button>(R.id.uiBtnStartAuthentication)
        uiBtnStartAuthentication.circleReveal()

        setUpUI()
        setListener()
    }

    private fun setUpUI() {
        val permissionManager = PermissionManager(this)
        if (!permissionManager.hasPermissions(GPS, CALL_PHONE, STORAGE, CAMERA, RECORD_AUDIO))
            permissionManager.requestPermission(GPS, CALL_PHONE, STORAGE, CAMERA, RECORD_AUDIO)
        val uiTvTermsAndConditions = findViewById<TextView>(R.id.uiTvTermsAndConditions)
        // OR-ing keeps the view's existing paint flags and only adds the underline bit.
        uiTvTermsAndConditions.paintFlags = uiTvTermsAndConditions.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    private fun setListener() {
        findViewById<TextView>(R.id.uiTvDownloadRaldaNo).setOnClickListener {
            this@StartActivity.openUrl("https://play.google.com/store/search?q=raldano&c=apps&authuser")
        }
        // This screen stays open, so going back from the terms returns here.
        findViewById<TextView>(R.id.uiTvTermsAndConditions).setOnClickListener {
           startActivityWithAnimation(TermsAndConditionsActivity::class.java)
        }
        findViewById<Button>(R.id.uiBtnStartAuthentication).setOnClickListener {
            startActivityWithAnimation(AuthenticationActivity::class.java)
            // Finishing removes this screen from the back stack, so Back from authentication does
            // not return to it.
            finish()
        }
    }
}
