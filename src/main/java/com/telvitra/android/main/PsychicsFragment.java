/*
 * Loads a paged list of psychics into a RecyclerView, ordered by rating when the POSITION argument
 * is 0 and by newest otherwise. getPsychics fetches the first 10 and builds a fresh
 * PsychicsAdapter that shares the list. The adapter then calls updateList with growing offsets,
 * and each result is appended to that same list. Taps open PsychicsDescriptionFragment in
 * psychics_container, and the Listener set through setListener is told when the first load ends,
 * whether it succeeds or fails.
 */
package com.telvitra.android.main;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.response.user.FullUser;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class PsychicsFragment extends BaseToolbarFragment implements PsychicsAdapter.Listener {

    private RecyclerView recyclerView;
    /**
     * After the first load, this is the same list object the adapter holds, which is why appending
     * to it in updateList shows the new rows.
     */
    private List<FullUser> list = new ArrayList<>();
    /**
     * Chooses the sort: 0 means rating, any other value means newest.
     */
    private int position;
    private String order;
    private PsychicsAdapter adapter;
    private final CompositeDisposable disposable = new CompositeDisposable();
    private Listener listener;

    public static PsychicsFragment newInstance(int position) {

        PsychicsFragment fragment = new PsychicsFragment();
        Bundle args = new Bundle();
        args.putInt("POSITION", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("POSITION");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_psychic_list, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The first page is requested only after a connectivity check, and every view creation
        // fetches the list again from offset 0.
        ErrorUtils.checkInternetConnection(this::getPsychics, getContext());

        return view;
    }

    @Override
    public void onDestroy() {

        disposable.dispose();
        super.onDestroy();
    }

    public void getPsychics() {
        if (position == 0) {
            order = getString(R.string.rating);
        } else {
            order = getString(R.string.newest);
        }
        // Fetches offset 0 with 10 items, the same page size that PsychicsAdapter steps its offset
        // by.
        disposable.add(Api.getInstance().user().getListPsychics(App.getInstance().getSession()
                .getAccessToken(), 0, 10, order)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(listFullUser -> {
                    list = listFullUser.getListFullUser();
                    // A new adapter is built on every full load, which resets its paging offset to
                    // 0. The pagination total bounds later page requests.
                    adapter = new PsychicsAdapter(list, this, listFullUser.getPagination()
                            .getTotal());
                    recyclerView.setAdapter(adapter);
                    // setListener must have been called before a response arrives, because
                    // listener is called on both outcomes without a null check.
                    listener.stopRefresh();
                }, e -> {
                    Log.d(TAG, "getPsychics: " + e.getMessage());
                    listener.stopRefresh();
                    // If the access token has expired, the whole first page is retried through
                    // getPsychics.
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, this::getPsychics);
                }));
    }

    @Override
    public void clickPsychic(FullUser psychic) {

        String userJson = new Gson().toJson(psychic, FullUser.class);
        // Uses the activity's fragment manager, so the description fills psychics_container rather
        // than this page, and back removes it.
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.psychics_container, PsychicsDescriptionFragment.newInstance(userJson))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void updateList(int offset) {
        // The order is recomputed so each later page uses the same sort as the first one.
        ErrorUtils.checkInternetConnection(() -> {
            if (position == 0) {
                order = getString(R.string.rating);
            } else {
                order = getString(R.string.newest);
            }
            disposable.add(Api.getInstance().user().getListPsychics(App.getInstance().getSession()
                            .getAccessToken(), offset, 10, order)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(listFullUser -> {
                        // Appends in place. notifyDataSetChanged rebinds all rows, and binding the
                        // new last row may request the following page.
                        list.addAll(listFullUser.getListFullUser());
                        adapter.notifyDataSetChanged();
                    }, e -> {
                        Log.d(TAG, "error = " + e.getMessage());
                        // The retry calls updateList with the same offset, so the failed page is
                        // requested again rather than skipped.
                        Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, () -> updateList(offset));
                    }));
        }, getContext());
    }

    public void setListener(Listener listener) {

        this.listener = listener;
    }

    public interface Listener {
        void stopRefresh();
    }
}
