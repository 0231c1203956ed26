/*
 * Pairs two variants of one bank name, both nullable and read-only.
 */
package com.raldano.tmmmtmerchant.model

data class BankNamesModel(
    val bankar: String?,
    val banken: String?,
)
