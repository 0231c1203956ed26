// Stand-in for ChatKit (not served here): the chat input row it builds itself (attachment button, text field, send button).
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class MessageInput extends LinearLayout {
    private final EditText input;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public interface InputListener {
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Always shown here; ChatKit hides it unless showAttachmentButton is set.
        ImageButton attachment = new ImageButton(context);
        attachment.setTag("attachmentButton");
        attachment.setImageResource(android.R.drawable.ic_input_add);
        attachment.setOnClickListener(v -> {
            if (attachmentsListener != null) attachmentsListener.onAddAttachments();
        });
        input = new EditText(context);
        input.setTag("messageInput");
        ImageButton send = new ImageButton(context);
        send.setTag("messageSendButton");
        send.setImageResource(android.R.drawable.ic_menu_send);
        // Clicks go through with an empty field here; ChatKit disables the send button while the
        // field is empty.
        send.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(input.getText().toString())) input.setText("");
        });
        addView(attachment, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(send, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setInputListener(InputListener listener) {
        inputListener = listener;
    }

    public void setAttachmentsListener(AttachmentsListener listener) {
        attachmentsListener = listener;
    }
}
