// Stand-in for ChatKit (not served here): marks a message with other content than text; Image carries a picture URL.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {
    interface Image extends IMessage {
        String getImageUrl();
    }
}
