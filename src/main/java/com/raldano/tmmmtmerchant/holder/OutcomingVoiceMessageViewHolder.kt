/*
 * Shows a sent voice message by extending the outgoing text message holder and setting two extra
 * labels on each bind.
 */
package com.raldano.tmmmtmerchant.holder

import android.view.View
import android.widget.TextView

import com.stfalcon.chatkit.messages.MessageHolders
import com.stfalcon.chatkit.utils.DateFormatter
import com.raldano.tmmmtmerchant.R
import com.raldano.tmmmtmerchant.model.Message

class OutcomingVoiceMessageViewHolder(itemView: View) :
    MessageHolders.OutcomingTextMessageViewHolder<Message>(itemView) {
    private val tvDuration = itemView.findViewById<TextView>(R.id.uiTvDuration)
    private val tvTime = itemView.findViewById<TextView>(R.id.uiTvTime)
    override fun onBind(message: Message) {
        super.onBind(message)
        // The duration label always gets a fixed play prompt, not the recording's length.
        tvDuration.setText(R.string.msg_play_audio)
        // Formats the message's createdAt with the library's time-only template.
        tvTime.text = DateFormatter.format(message.createdAt, DateFormatter.Template.TIME)
    }
}
