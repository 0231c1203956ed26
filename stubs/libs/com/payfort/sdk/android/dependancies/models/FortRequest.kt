// Stand-in for the PayFort FORT SDK request model (never on a registry).
package com.payfort.sdk.android.dependancies.models

class FortRequest {
    var requestMap: Map<String, Any?>? = null
    var showResponsePage = false
}
