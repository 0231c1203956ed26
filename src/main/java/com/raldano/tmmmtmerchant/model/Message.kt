/*
 * Adapts a MessageModel to ChatKit's message and image interfaces. The media field picks text,
 * image or voice, and falls back to text when missing. The body then becomes either the shown text
 * or the tail of a media URL.
 */
package com.raldano.tmmmtmerchant.model

import com.stfalcon.chatkit.commons.models.IMessage
import com.stfalcon.chatkit.commons.models.IUser
import com.stfalcon.chatkit.commons.models.MessageContentType
import com.raldano.tmmmtmerchant.util.utcToDate
import com.raldano.tmmmtmerchant.warehouse.Constants
import java.util.Date

class Message(val messageModel: MessageModel?) : IMessage, MessageContentType.Image, MessageContentType {

    // "0" = text, "1" = voice, "2" = image
    val messageType: String = messageModel?.media ?: Constants.MESSAGE_TYPE_TEXT

    /**
     * The body is taken as the picture's name and appended to the bucket base. The '+' encoding is
     * applied later, in getImageUrl.
     */
    val image: Image? = if (messageType == Constants.MESSAGE_TYPE_IMAGE) Image("https://images.example/picturebucket/${messageModel?.body}") else null
    /**
     * Voice needs a non-null body; its duration is always 0 here.
     */
    val voice: Voice? = if (messageType == Constants.MESSAGE_TYPE_VOICE && messageModel?.body != null) Voice("https://audio.example/audiomsgbucket/${getFormattedVoiceUrl(messageModel.body)}", 0) else null

    override fun getImageUrl(): String? {
        // Encodes on each read, so a body "a+b" yields ".../a%2Bb".
        return if (image?.url != null) getFormattedImageUrl(image.url) else null
    }

    override fun getId(): String? {
        return messageModel?.id
    }

    override fun getCreatedAt(): Date? {
        return messageModel?.createdAt?.utcToDate()
    }

    override fun getUser(): IUser {
        // Builds a fresh User on each call, with its id taken from the model's from field.
        return User(messageModel)
    }

    override fun getText(): String? {
        // Image and voice bodies return null, so a media name is never shown as text.
        return if (messageType == Constants.MESSAGE_TYPE_TEXT) messageModel?.body else null
    }

    // Encodes '+' so that it survives in the URL path
    private fun getFormattedImageUrl(url: String): String {
        return url.replace("+","%2B")
    }

    private fun getFormattedVoiceUrl(url: String): String {
        return url.replace("+","%2B")
    }


    class Image(val url: String?)

    class Voice(val url: String?, val duration: Int?)


    class User(private val messageModel: MessageModel?) : IUser {
        /**
         * Starts true and nothing here changes it.
         */
        var isOnline = true

        override fun getName(): String? {
            return messageModel?.fromName
        }

        override fun getId(): String? {
            return messageModel?.from
        }

        override fun getAvatar(): String? {
            return null
        }

    }
}
