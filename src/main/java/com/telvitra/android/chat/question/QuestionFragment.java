/*
 * Shows the questions of one category in a paged list and hands a tapped question back to an
 * earlier screen. newInstance stores the category id and name in the arguments, onCreate reads
 * them, and onCreateView builds the view once and loads the first page. Later pages come through
 * updateList from IdeasAdapter. A tap pops the back stack and posts the question name as a
 * QuestionEvent on EventBus.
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
import com.telvitra.android.bus.QuestionEvent;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.response.question.DataItem;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class QuestionFragment extends BaseToolbarFragment implements IdeasAdapter.Listener {

    @NonNull
    private final CompositeDisposable disposable = new CompositeDisposable();
    private IdeasAdapter adapter;
    @NonNull
    private final List<DataItem> list = new ArrayList<>();
    /**
     * Stays 0, and the name stays null, when no arguments were set; the toolbar then shows the app
     * name.
     */
    private int categoryId;
    private String category;
    private View view;

    public static QuestionFragment newInstance(int categoryId, String categoryName) {
        QuestionFragment fragment = new QuestionFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("CATEGORY_NUMBER", categoryId);
        bundle.putString("CATEGORY_NAME", categoryName);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getInt("CATEGORY_NUMBER");
            category = getArguments().getString("CATEGORY_NAME");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_question_ideas_list, container, false);
            setupToolbar(view, category == null ? getString(R.string.app_name).toLowerCase() : category.toLowerCase());

            initAdapters();

            // The layout is the same one the category list uses; its tvTitle view is hidden on
            // this screen only.
            view.findViewById(R.id.tvTitle).setVisibility(View.GONE);
            ErrorUtils.checkInternetConnection(() -> fillQuestions(0), getContext());
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // Cancels pending requests so that no callback reaches this fragment after it is
        // destroyed.
        disposable.dispose();
        disposable.clear();
        super.onDestroy();
    }

    private void fillQuestions(int offset) {
        // Asks for ten questions of categoryId starting at offset; the ten matches IdeasAdapter's
        // step. The response is appended, its total is passed to the adapter and the list is
        // redrawn on the main thread. On error, Utils.checkAndRefreshAccessToken gets a callback
        // that repeats this offset.
        disposable.add(Api.getInstance().question().getListQuestions(categoryId, offset, 10)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(questionPojo -> {
                    list.addAll(questionPojo.getData());
                    adapter.setTotal(questionPojo.getPagination().getTotal());
                    adapter.setList(list);
                    adapter.notifyDataSetChanged();
                }, throwable -> Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable, () -> {
                    fillQuestions(offset);
                })));
    }

    private void initAdapters() {
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);

        adapter = new IdeasAdapter(list, this, true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(@NonNull DataItem question) {
        // Two entries are popped: the first undoes the transaction CategoriesFragment used to add
        // this screen, and the second undoes the entry beneath it. popBackStack is asynchronous,
        // so the event below is posted before the screens are actually removed.
        getFragmentManager().popBackStack();
        getFragmentManager().popBackStack();
        EventBus.getDefault().post(new QuestionEvent(question.getName()));
    }

    @Override
    public void updateList(int offset) {
        ErrorUtils.checkInternetConnection(() -> fillQuestions(offset), getContext());
    }
}
