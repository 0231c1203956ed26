// Stand-in for the PayFort FORT SDK callback manager (never on a registry): no payment screen returns here.
package com.payfort.fort.android.sdk.base.callbacks

import android.content.Intent

interface FortCallBackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    object Factory {
        fun create(): FortCallBackManager = object : FortCallBackManager {
            override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false
        }
    }
}
