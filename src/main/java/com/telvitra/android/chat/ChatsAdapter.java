/*
 * Binds conversation rows for a RecyclerView and hands row taps back through Listener. It renders
 * the list its owner passes in and never changes it; ChatsListFragment fills that list and calls
 * notify.
 */
package com.telvitra.android.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.R;
import com.telvitra.android.rest.pojo.response.chat.Conversation;

import java.util.List;

/**
 * One row per conversation: the other side's name and the last message.
 */
class ChatsAdapter extends RecyclerView.Adapter<ChatsAdapter.ViewHolder> {

    /**
     * Held by reference; the owner replaces its contents and notifies this adapter.
     */
    private final List<Conversation> chats;
    private final Listener listener;

    ChatsAdapter(List<Conversation> chats, Listener listener) {
        this.chats = chats;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Conversation chat = chats.get(position);
        holder.tvName.setText(chat.getUser().getName());
        holder.tvLastMessage.setText(chat.getLastMessage());
        // The click listener is set again on every bind because holders are recycled; each lambda
        // captures the Conversation of its own row.
        holder.itemView.setOnClickListener(v -> listener.onChatClick(chat));
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvLastMessage;

        ViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            tvLastMessage = view.findViewById(R.id.tvLastMessage);
        }
    }

    /**
     * Implemented by the fragment that opens the tapped conversation.
     */
    interface Listener {
        void onChatClick(Conversation chat);
    }
}
