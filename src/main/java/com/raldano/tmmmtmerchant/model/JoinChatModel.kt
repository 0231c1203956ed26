/*
 * Pairs a nullable conversation id with a nullable list of MessageModel entries.
 */
package com.raldano.tmmmtmerchant.model

data class JoinChatModel
(
        val conversationId: String?,
        val messages: List<MessageModel>?
)
