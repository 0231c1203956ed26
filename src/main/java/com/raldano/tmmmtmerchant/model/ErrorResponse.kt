/*
 * Holds error details; each field is nullable, so absent values stay null.
 */
package com.raldano.tmmmtmerchant.model

data class ErrorResponse(
    val errorCode: String?,
    val status: String?,
    val reason: String?,
    val clientMessage: String?
)
