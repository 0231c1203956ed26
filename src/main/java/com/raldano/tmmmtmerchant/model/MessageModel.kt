/*
 * Raw chat message as parsed by Gson. The JSON "_id" key maps to id, and from is the only mutable
 * field.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

data class MessageModel(val body: String?, val media: String?,
                        var from: String?, val fromName: String?,
                        val conversationId: String? = null, val orderId: String? = null,
                        val to: String? = null, @SerializedName("_id") val id: String? = null, val createdAt: String? = null)
