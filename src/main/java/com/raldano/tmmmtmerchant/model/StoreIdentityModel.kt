/*
 * Groups a store's identity data, which here is just an optional, mutable VatModel.
 */
package com.raldano.tmmmtmerchant.model

data class StoreIdentityModel (var vat: VatModel? = null)
