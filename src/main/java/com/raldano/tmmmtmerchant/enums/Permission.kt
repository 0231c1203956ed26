/*
 * Pairs each constant with the full Android permission name string that it stands for.
 */
package com.raldano.tmmmtmerchant.enums

enum class Permission(val permission: String) {
    CALL_PHONE("android.permission.CALL_PHONE"),
    GPS("android.permission.ACCESS_FINE_LOCATION"),
    STORAGE("android.permission.WRITE_EXTERNAL_STORAGE"),
    RECORD_AUDIO("android.permission.RECORD_AUDIO"),
    CAMERA("android.permission.CAMERA")
}
