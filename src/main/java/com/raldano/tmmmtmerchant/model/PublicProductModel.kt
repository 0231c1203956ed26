package com.raldano.tmmmtmerchant.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize writes every constructor property, including the mutable isEditMode, quantity and
 * options, so their current values travel with the parcel. Gson maps JSON "_id" to id, and fields
 * missing from the JSON can stay null even where a default is declared.
 */
@Parcelize
data class PublicProductModel(

		@SerializedName("_id")
        val id: String?,

		val storeCode: String?,

		val ownerId: String?,

		//English and Arabic product name
		val name: String?,

		val arName: String?,

		//English and Arabic product Description
		val prodDescription: String?,

		val arProdDescription: String?,

		// product price
		var cost: Double,

		val count: Int?,

		// product image urls array
		val pictures: List<String>?=null,

		val code: String?,

		// product url
		val url: String?,

		// product category
		val category: String?,

		val payType: String?,

		val isDeliveryPaid: Boolean?,

		var isEditMode: Boolean? = false,

		var quantity: Int? = 0,

		val maxQuantity: Int?,

		val sortedIndex: String?,

		val productId: String?,
		var orderCost: Double?,

		// product options
		var options: ArrayList<ProductOptionModel>? = arrayListOf(),

		var baseCost:String?,
		var vatPercentage: Int?,

		) : Parcelable
