/*
 * Immutable profile with a required email, nullable name and optional notification flags that
 * default to null.
 */
package com.raldano.tmmmtmerchant.model

data class UserProfileModel(
    val name: String?,
    val email: String,
    val notifySms: Boolean? = null,
    val notifyEmail: Boolean? = null
)
