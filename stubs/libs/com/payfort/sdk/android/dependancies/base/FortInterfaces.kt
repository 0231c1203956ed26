// Stand-in for the PayFort FORT SDK callbacks (never on a registry): the transaction outcome interface.
package com.payfort.sdk.android.dependancies.base

class FortInterfaces {
    interface OnTnxProcessed {
        fun onSuccess(request: Map<String, Any>?, response: Map<String, Any>?)
        fun onFailure(request: Map<String, Any>?, response: Map<String, Any>?)
        fun onCancel(request: Map<String, Any>?, response: Map<String, Any>?)
    }
}
