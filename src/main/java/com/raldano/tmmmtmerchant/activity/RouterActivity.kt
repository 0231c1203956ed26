/*
 * Has no layout: it loads the stored order push, opens HomeActivity, then finishes.
 */
package com.raldano.tmmmtmerchant.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.raldano.tmmmtmerchant.db.getOrderPushFromDB

class RouterActivity : Activity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getOrderPushFromDB()
        startActivity(Intent(this,HomeActivity::class.java))
        // Finishing here keeps this screen off the back stack.
        finish()
    }
}
