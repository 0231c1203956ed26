/*
 * Holds a list of public product models under one data property.
 */
package com.raldano.tmmmtmerchant.model

data class PublicProductListModels(

	val data: List<PublicProductModel>
)
