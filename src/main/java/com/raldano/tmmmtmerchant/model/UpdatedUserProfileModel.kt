/*
 * Carries a profile's nullable name and an email that must not be null.
 */
package com.raldano.tmmmtmerchant.model

data class UpdatedUserProfileModel(val name:String?, val email:String)
