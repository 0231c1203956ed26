// Stand-in for ChatKit (not served here): the chat list adapter (newest first; outgoing when the author id equals senderId).
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.models.IMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ChatKit's adapter also inserts a date header between messages of different days and has
 * selection mode and long clicks; here every row is a message.
 */
public class MessagesListAdapter<MESSAGE extends IMessage> extends RecyclerView.Adapter<MessageHolders.BaseMessageViewHolder> {
    private final String senderId;
    private final MessageHolders holders;
    private final ImageLoader imageLoader;
    private final List<MESSAGE> items = new ArrayList<>();
    private OnMessageClickListener<MESSAGE> clickListener;
    private OnLoadMoreListener loadMoreListener;
    private int page;
    private int loadRequestedAt = -1;

    public interface OnMessageClickListener<MESSAGE extends IMessage> {
        void onMessageClick(MESSAGE message);
    }

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    public MessagesListAdapter(String senderId, MessageHolders holders, ImageLoader imageLoader) {
        this.senderId = senderId;
        this.holders = holders;
        this.imageLoader = imageLoader;
    }

    /** Adds a new message at the bottom (position 0 of the reversed list). */
    public void addToStart(MESSAGE message, boolean scroll) {
        items.add(0, message);
        notifyItemInserted(0);
        if (scroll && recyclerView != null) recyclerView.scrollToPosition(0);
    }

    /** Adds older messages above the ones shown; the list is taken newest first unless reverse is set. */
    public void addToEnd(List<MESSAGE> messages, boolean reverse) {
        List<MESSAGE> copy = new ArrayList<>(messages);
        if (reverse) Collections.reverse(copy);
        int start = items.size();
        items.addAll(copy);
        notifyItemRangeInserted(start, copy.size());
    }

    public void setOnMessageClickListener(OnMessageClickListener<MESSAGE> listener) {
        clickListener = listener;
    }

    public void setLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** 0/1 = default incoming/outgoing; 2 + 2 * i (+1 outgoing) = the i-th registered content type. */
    @Override
    @SuppressWarnings("unchecked")
    public int getItemViewType(int position) {
        MESSAGE message = items.get(position);
        int out = message.getUser() != null && senderId != null && senderId.equals(message.getUser().getId()) ? 1 : 0;
        for (int i = 0; i < holders.types.size(); i++) {
            MessageHolders.ContentType type = holders.types.get(i);
            if (type.checker.hasContentFor(message, type.type)) return 2 + 2 * i + out;
        }
        return out;
    }

    @Override
    public MessageHolders.BaseMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        boolean out = viewType % 2 == 1;
        if (viewType < 2) {
            View view = MessageHolders.defaultView(parent.getContext(), out);
            return out ? new MessageHolders.OutcomingTextMessageViewHolder<MESSAGE>(view) : new MessageHolders.IncomingTextMessageViewHolder<MESSAGE>(view);
        }
        MessageHolders.ContentType type = holders.types.get((viewType - 2) / 2);
        View view = LayoutInflater.from(parent.getContext()).inflate(out ? type.outcomingLayout : type.incomingLayout, parent, false);
        try {
            return (out ? type.outcoming : type.incoming).getConstructor(View.class).newInstance(view);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(MessageHolders.BaseMessageViewHolder holder, int position) {
        final MESSAGE message = items.get(position);
        holder.imageLoader = imageLoader;
        holder.onBind(message);
        holder.itemView.setOnClickListener(v -> {
            if (clickListener != null) clickListener.onMessageClick(message);
        });
    }

    private RecyclerView recyclerView;
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            RecyclerView.LayoutManager manager = rv.getLayoutManager();
            // The oldest message (the end of the list) is in view: ask once per list size for older ones
            if (loadMoreListener != null && manager instanceof LinearLayoutManager && !items.isEmpty()
                    && ((LinearLayoutManager) manager).findLastVisibleItemPosition() == items.size() - 1 && loadRequestedAt != items.size()) {
                loadRequestedAt = items.size();
                loadMoreListener.onLoadMore(++page, items.size());
            }
        }
    };

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        recyclerView = rv;
        rv.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView rv) {
        rv.removeOnScrollListener(scrollListener);
        recyclerView = null;
    }
}
