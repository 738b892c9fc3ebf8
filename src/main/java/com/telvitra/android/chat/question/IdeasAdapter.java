/*
 * Lists DataItem names as rows and drives paging for whoever implements Listener. Taps go to
 * onItemClick, and binding the last row may call updateList with the next offset; the listener
 * then appends a page and calls setTotal, setList and notifyDataSetChanged so the new rows bind.
 */
package com.telvitra.android.chat.question;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.R;
import com.telvitra.android.rest.pojo.response.question.DataItem;

import java.util.List;

public class IdeasAdapter extends RecyclerView.Adapter<IdeasAdapter.ViewHolder> {
    @NonNull
    private final Listener listener;
    private final boolean hideArrow;
    @NonNull
    private List<DataItem> list;
    private int total;
    /**
     * Offset of the last page asked for; it only grows, by ten per request.
     */
    private int offset = 0;

    IdeasAdapter(@NonNull List<DataItem> list, @NonNull Listener listener, boolean hideArrow) {
        this.list = list;
        this.listener = listener;
        this.hideArrow = hideArrow;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_question_category, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);

        // Applied once per holder at creation, so recycled rows keep the arrow hidden.
        if (hideArrow) viewHolder.icArrow.setVisibility(View.GONE);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.separator.setVisibility(holder.getAdapterPosition() == list.size() - 1 ? View.GONE : View.VISIBLE);
        holder.tvText.setText((list.get(holder.getAdapterPosition())).getName());

        // Example with total 25: page one gives 10 rows, and binding row 9 sends offset 10; if row
        // 9 rebinds before page two arrives, nothing is sent, since offset 10 is not below size
        // 10. Page two brings size 20 and a request for 20; page three brings size 25, which
        // equals total, so paging stops.
        if (list.size() - 1 == holder.getAdapterPosition() && list.size() < total && offset < list.size()) {
            // Pre-increment: the new offset is both stored and passed on. A page not yet arrived
            // is not asked for again.
            listener.updateList(offset += 10);
        }

        // The position is read when the tap happens, not at bind time, so the item matches the
        // row's current place.
        holder.itemView.setOnClickListener(view -> listener.onItemClick(list.get(holder.getAdapterPosition())));
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setList(@NonNull List<DataItem> list) {
        this.list = list;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvText;
        private final ImageView icArrow;
        private final View separator;

        ViewHolder(View view) {
            super(view);
            tvText = view.findViewById(R.id.tvText);
            icArrow = view.findViewById(R.id.icArrow);
            separator = view.findViewById(R.id.separator);
        }
    }

    public interface Listener {
        void onItemClick(DataItem item);

        void updateList(int offset);
    }


}
