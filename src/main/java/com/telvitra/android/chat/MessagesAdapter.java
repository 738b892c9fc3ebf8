/*
 * Binds chat messages into item_message rows. Each row is aligned and coloured according to
 * whether its sender matches the uuid given at construction. The list is shared with ChatFragment,
 * which appends to it and notifies.
 */
package com.telvitra.android.chat;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.R;
import com.telvitra.android.rest.pojo.response.chat.Message;

import java.util.List;

/**
 * Own messages sit on the right in light violet, the other side's on the left in grey.
 */
class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.ViewHolder> {

    private final List<Message> messages;
    /**
     * The signed-in user's uuid; it decides which side each message sits on.
     */
    private final String myUuid;

    MessagesAdapter(List<Message> messages, String myUuid) {
        this.messages = messages;
        this.myUuid = myUuid;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The cast requires item_message to have a LinearLayout as its root, whose gravity places
        // the bubble.
        return new ViewHolder((LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Message message = messages.get(position);
        // Called on myUuid, so a message with a null sender is treated as the other side's.
        boolean own = myUuid.equals(message.getSender());
        ((LinearLayout) holder.itemView).setGravity(own ? Gravity.END : Gravity.START);
        holder.tvText.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(),
                own ? R.color.own_message : R.color.other_message));
        holder.tvText.setText(message.getText());
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvText;

        ViewHolder(LinearLayout view) {
            super(view);
            tvText = view.findViewById(R.id.tvText);
        }
    }
}
