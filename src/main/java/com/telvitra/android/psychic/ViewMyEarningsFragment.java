/*
 * Shows the psychic's earnings in a RecyclerView. The first page is loaded when the view is
 * created. After that, EarningsAdapter asks for more through the Listener callback with an offset.
 * Each response is appended to the shared list, and the adapter receives the server's total. Every
 * request first passes the connectivity check and is retried with the same offset after a token
 * refresh.
 */
package com.telvitra.android.psychic;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.response.common.get_earnings_pojo.Datum;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * The psychic's earnings, newest first, in pages of 50 appended to one list as EarningsAdapter
 * asks for them.
 */
public class ViewMyEarningsFragment extends BaseToolbarFragment implements EarningsAdapter.Listener {

    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * Shared with the adapter by reference; pages are only ever appended to it, never cleared.
     */
    private final List<Datum> earnings = new ArrayList<>();
    private EarningsAdapter adapter;

    public static ViewMyEarningsFragment newInstance() {
        return new ViewMyEarningsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_earnings, container, false);
        // The string resource is shown in lower case as the toolbar title.
        setupToolbar(view, getString(R.string.my_earnings).toLowerCase());

        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The total is unknown until the first page arrives.
        adapter = new EarningsAdapter(earnings, this, 0);
        recyclerView.setAdapter(adapter);

        // Starts at offset 0; later offsets come from the adapter.
        getEarnings(0);
        return view;
    }

    @Override
    public void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    /**
     * Listener callback: the adapter chooses the offset, such as 50 for the second page.
     */
    @Override
    public void getEarnings(int offset) {
        ErrorUtils.checkInternetConnection(() -> loadEarnings(offset), getContext());
    }

    private void loadEarnings(int offset) {
        // The page size is fixed at 50 and matches the step of the offsets.
        disposable.add(Api.getInstance().user()
                .getEarnings(App.getInstance().getSession().getAccessToken(), offset, 50)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    earnings.addAll(response.getData());
                    // Passes the server's total to the adapter with each page.
                    adapter.updateTotal(response.getPagination().getTotal());
                    adapter.notifyDataSetChanged();
                }, e -> {
                    Log.d(TAG, "loadEarnings: error " + e.getMessage());
                    // The retry reuses the same offset, so the same page is requested again.
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, () -> loadEarnings(offset));
                }));
    }
}
