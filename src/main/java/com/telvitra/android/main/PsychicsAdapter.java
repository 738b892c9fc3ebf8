/*
 * Binds a growing list of psychic profiles into RecyclerView rows and drives paging. When the last
 * loaded row is bound, it asks its Listener for the next page by offset. Row clicks go to the same
 * Listener. The list is held by reference, so the owner appends new pages to it and calls
 * notifyDataSetChanged, while total is the overall count that bounds paging.
 */
package com.telvitra.android.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.telvitra.android.R;
import com.telvitra.android.rest.pojo.response.user.FullUser;

import java.util.List;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class PsychicsAdapter extends RecyclerView.Adapter<PsychicsAdapter.ViewHolder> {

    private final List<FullUser> psychicsList;
    private final Listener listener;
    private final int total;
    /**
     * Offset of the most recently requested page. It rises by 10 per request and never resets
     * within one adapter, so a fresh load from offset 0 needs a new adapter.
     */
    private int offset = 0;

    PsychicsAdapter(List<FullUser> items, Listener listener, int total) {
        this.listener = listener;
        this.total = total;
        psychicsList = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_psychic, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        FullUser psychic = psychicsList.get(position);
        // Avatar paths are joined to the API host. The crossfade smooths the change when a
        // recycled row loads a new image.
        Glide.with(holder.avatar.getContext())
                .load("https://api.service.example/" + psychic.getUser().getAvatar())
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.avatar);

        holder.tvName.setText(psychic.getUser().getName());
        holder.tvSkills.setText(psychic.getProfile().getServices());
        holder.tvDescription.setText(psychic.getProfile().getDescription());
        // The rating arrives as text and must parse as a number for Double.parseDouble.
        holder.stars.setRating((float) Double.parseDouble(psychic.getProfile().getRating()));

        // Request the next page once the last loaded item is bound, more remain and that page
        // was not requested yet, so binding the row again before it arrives asks for nothing
        if (psychicsList.size() - 1 == holder.getAdapterPosition() && psychicsList.size() <
                total && offset < psychicsList.size()) {
            // Example with total 25 and pages of 10: binding row 9 requests offset 10; after the
            // append, row 19 requests offset 20; with 25 rows, the size is no longer below total,
            // so requests stop.
            offset = offset + 10;
            listener.updateList(offset);

        }

        // The click lambda captures this row's psychic, and each bind replaces it, so a recycled
        // holder always reports its current item.
        holder.itemView.setOnClickListener(view -> listener.clickPsychic(psychic));
    }

    @Override
    public int getItemCount() {
        return psychicsList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView avatar;
        private final MaterialRatingBar stars;
        private final TextView tvName;
        private final TextView tvSkills;
        private final TextView tvDescription;

        ViewHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.avatar);
            tvName = view.findViewById(R.id.tvName);
            tvSkills = view.findViewById(R.id.tvSkills);
            tvDescription = view.findViewById(R.id.tvDescription);
            stars = view.findViewById(R.id.stars);
        }
    }

    public interface Listener {

        void clickPsychic(FullUser psychic);

        void updateList(int offset);
    }

}
