package com.raldano.tmmmtmerchant.util

// A function spelling of an existing helper, as its callers write it.
fun getDeviceInfo() = deviceInfo
