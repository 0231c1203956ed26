// Stand-in for ChatKit (not served here): the message list's view holders and its registry of custom content types.
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows here are views built in code with no avatar and no separate image or date-header holders;
 * ChatKit inflates its own layouts, shows the author's avatar on incoming rows and gives image
 * messages their own holders.
 */
public class MessageHolders {
    final List<ContentType> types = new ArrayList<>();
    static final int IMAGE_ID = View.generateViewId();

    public interface ContentChecker<MESSAGE extends IMessage> {
        boolean hasContentFor(MESSAGE message, byte type);
    }

    static final class ContentType {
        final byte type;
        final Class<? extends BaseMessageViewHolder> incoming, outcoming;
        final int incomingLayout, outcomingLayout;
        final ContentChecker checker;

        ContentType(byte type, Class<? extends BaseMessageViewHolder> incoming, int incomingLayout,
                    Class<? extends BaseMessageViewHolder> outcoming, int outcomingLayout, ContentChecker checker) {
            this.type = type;
            this.incoming = incoming;
            this.incomingLayout = incomingLayout;
            this.outcoming = outcoming;
            this.outcomingLayout = outcomingLayout;
            this.checker = checker;
        }
    }

    public MessageHolders registerContentType(byte type, Class<? extends BaseMessageViewHolder> incomingHolder, int incomingLayout,
                                              Class<? extends BaseMessageViewHolder> outcomingHolder, int outcomingLayout,
                                              ContentChecker contentChecker) {
        // Type 0 is accepted here; ChatKit rejects it with an IllegalArgumentException.
        types.add(new ContentType(type, incomingHolder, incomingLayout, outcomingHolder, outcomingLayout, contentChecker));
        return this;
    }

    /** The default row: a bubble at the start (incoming) or end (outgoing) with text, picture and time. */
    static View defaultView(Context context, boolean outgoing) {
        FrameLayout row = new FrameLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        LinearLayout bubble = new LinearLayout(context);
        bubble.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        bubble.setPadding(pad, pad, pad, pad);
        bubble.setBackgroundColor(outgoing ? 0xFFD6ECFF : 0xFFEEEEEE);
        TextView text = new TextView(context);
        text.setTag("messageText");
        text.setTextColor(Color.BLACK);
        ImageView image = new ImageView(context);
        image.setId(IMAGE_ID); // no tag: Glide tags the views it loads into
        image.setAdjustViewBounds(true);
        image.setMaxHeight(pad * 30);
        TextView time = new TextView(context);
        time.setTag("messageTime");
        bubble.addView(text);
        bubble.addView(image);
        bubble.addView(time);
        row.addView(bubble, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                outgoing ? Gravity.END : Gravity.START));
        return row;
    }

    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends RecyclerView.ViewHolder {
        ImageLoader imageLoader;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void onBind(MESSAGE message);

        /** A child by the id of that name in the app's package, else by a tag of that name. */
        View find(String name) {
            Context context = itemView.getContext();
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            View view = id != 0 ? itemView.findViewById(id) : null;
            if (view == null && name.equals("image")) view = itemView.findViewById(IMAGE_ID);
            return view != null ? view : itemView.findViewWithTag(name);
        }

        /** Text into `messageText`, the picture of an Image message into `image`, the time into `messageTime`. */
        void bindDefault(IMessage message) {
            View text = find("messageText");
            if (text instanceof TextView) {
                ((TextView) text).setText(message.getText());
                text.setVisibility(message.getText() == null || message.getText().isEmpty() ? View.GONE : View.VISIBLE);
            }
            View time = find("messageTime");
            if (time instanceof TextView) ((TextView) time).setText(DateFormatter.format(message.getCreatedAt(), DateFormatter.Template.TIME));
            View image = find("image");
            if (image instanceof ImageView) {
                String url = message instanceof MessageContentType.Image ? ((MessageContentType.Image) message).getImageUrl() : null;
                image.setVisibility(url == null ? View.GONE : View.VISIBLE);
                if (url != null && imageLoader != null) imageLoader.loadImage((ImageView) image, url);
            }
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(MESSAGE message) {
            bindDefault(message);
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void onBind(MESSAGE message) {
            bindDefault(message);
        }
    }
}
