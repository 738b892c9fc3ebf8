/*
 * Shows a paged list of question categories and opens the questions of the one tapped. The view is
 * built once and the first page is loaded then; IdeasAdapter calls updateList for each later page
 * as its last row binds. Responses are appended to one list shared with the adapter, along with
 * the server total that tells the adapter whether to ask for more.
 */
package com.telvitra.android.chat.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.response.question.DataItem;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class CategoriesFragment extends BaseToolbarFragment implements IdeasAdapter.Listener {

    @NonNull
    private final CompositeDisposable disposable = new CompositeDisposable();
    private IdeasAdapter adapter;
    @NonNull
    private final List<DataItem> list = new ArrayList<>();
    /**
     * Kept so that onCreateView returns the same view when the fragment comes back from the back
     * stack, which keeps the loaded pages and skips a new first-page request.
     */
    private View view;

    public static CategoriesFragment newInstance() {
        return new CategoriesFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_question_ideas_list, container, false);
            setupToolbar(view, getString(R.string.question_ideas).toLowerCase());

            initAdapters();

            ErrorUtils.checkInternetConnection(() -> fillCategories(0), getContext());
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels requests in flight so that a late response or retry doesn't touch the destroyed
        // fragment.
        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    private void initAdapters() {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        adapter = new IdeasAdapter(list, this, true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(@NonNull DataItem item) {
        // Using add keeps this fragment under the question list, and the back-stack entry lets
        // back return here; requireNonNull throws if no fragment manager is attached.
        Objects.requireNonNull(getFragmentManager()).beginTransaction()
                .add(R.id.topContainer, QuestionFragment.newInstance(item.getId(), item.getName()))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void updateList(int offset) {
        ErrorUtils.checkInternetConnection(() -> fillCategories(offset), getContext());
    }

    private void fillCategories(int offset) {
        // The page size of ten must match the step IdeasAdapter adds to its offset. On error,
        // Utils.checkAndRefreshAccessToken gets a callback that repeats this same offset.
        disposable.add(Api.getInstance().question().getListCategories(offset, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(questionPojo -> {
                    list.addAll(questionPojo.getData());
                    adapter.setTotal(questionPojo.getPagination().getTotal());
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                }, throwable -> Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable, () -> {
                    fillCategories(offset);
                })));
    }
}
