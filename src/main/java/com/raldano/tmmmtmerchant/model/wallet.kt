/*
 * Immutable holder for a single nullable balance amount, with value equality from data class.
 */
package com.raldano.tmmmtmerchant.model

data class wallet(
        val balance: Double?
)
