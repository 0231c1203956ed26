/*
 * A one-field data holder whose only value, to, may be null.
 */
package com.raldano.tmmmtmerchant.model

data class GenerateOtpModel
(
        val to: String?
)
