/*
 * Nullable chat id plus message list, filled by Gson.
 */
package com.raldano.tmmmtmerchant.model

import com.google.gson.annotations.SerializedName

data class JoinSupportResponseModel
(
        @SerializedName("_id")
        val chatId: String?,
        val messages: List<MessageModel>?
)
