/*
 * Outcome states; call's callbacks below branch on this value as type.
 */
package com.raldano.tmmmtmerchant.enums

enum class Result {
    Success,
    Failure,
    Processing
}
