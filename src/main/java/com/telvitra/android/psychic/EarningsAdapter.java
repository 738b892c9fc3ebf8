/*
 * Recycler adapter that shows one row per earning record, with the buyer name, the item name and a
 * reformatted creation date. It asks its Listener for the next page as the user scrolls. Paging
 * state lives in offset and total: offset counts the records already requested, and total, kept
 * current through updateTotal, stops requests once the list holds that many records.
 */
package com.telvitra.android.psychic;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.R;
import com.telvitra.android.rest.pojo.response.common.get_earnings_pojo.Datum;
import com.telvitra.android.utils.Const;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class EarningsAdapter extends RecyclerView.Adapter<EarningsAdapter.ViewHolder> {

    private static final String TAG = "EarningsAdapter";
    private List<Datum> earnings;
    private Listener listener;
    /**
     * Offset of the last page requested. It grows by 50 per request and gates the trigger so that
     * each page is asked for once.
     */
    private int offset = 0;

    /**
     * Display format in the device's default locale, built once for the class.
     */
    private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.getDefault());
    private long total;

    EarningsAdapter(List<Datum> earnings, Listener listener, long total) {
        this.total = total;
        this.earnings = earnings;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_earning, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String name = earnings.get(holder.getAdapterPosition()).getUser().getName();
        String date = earnings.get(holder.getAdapterPosition()).getCreatedAt();
        String price = earnings.get(holder.getAdapterPosition()).getItem().getName();

        // load the next page when nearing the end of the loaded items, once per page
        if (earnings.size() - 10 == holder.getAdapterPosition() && earnings.size() < total
                && offset < earnings.size()) {
            // Example: with 50 records loaded and total 120, binding position 40 raises offset to
            // 50 and requests getEarnings(50). While the list stays at 50, offset 50 is no longer
            // below the size, so later binds do not repeat the request. At 100 records, position
            // 90 requests offset 100; at 120 records no request follows.
            Log.d(TAG, "scrolposition = " + holder.getAdapterPosition());
            offset += 50;
            listener.getEarnings(offset);
        }
        String convertDate = "";
        try {
            // Parses the backend timestamp with Const.BACKEND_DATE_FORMAT and reprints it; on a
            // ParseException the row shows an empty date.
            convertDate = TIME_FORMAT.format(Const.BACKEND_DATE_FORMAT.parse(date));
            Log.d(TAG, "convertDate = " + convertDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        holder.onBind(name, convertDate, price);

    }

    @Override
    public int getItemCount() {
        return earnings.size();
    }

    /**
     * Replaces the record count that stops paging.
     */
    void updateTotal(long total) {
        this.total = total;
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvPrice;
        final TextView tvName;
        final TextView tvDate;

        ViewHolder(View itemView) {
            super(itemView);
            tvPrice = itemView.findViewById(R.id.price_earning);
            tvName = itemView.findViewById(R.id.purchased_earning);
            tvDate = itemView.findViewById(R.id.date_earning);
        }

        void onBind(String name, String date, String price) {
            tvName.setText(name);
            tvDate.setText(date);
            tvPrice.setText(price);


        }
    }

    public interface Listener {
        void getEarnings(int offset);
    }
}
