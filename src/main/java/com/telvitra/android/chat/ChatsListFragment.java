/*
 * Lists the signed-in account's conversations and opens the one tapped. onCreateView sets up the
 * toolbar and adapter, loads the list and subscribes to EventBus. Each push triggers a full
 * reload. A tap turns the row's user into JSON and opens either the client or the psychic chat
 * fragment, depending on the IS_PSYCHIC argument.
 */
package com.telvitra.android.chat;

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
import com.telvitra.android.bus.FcmEvent;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.response.chat.Conversation;
import com.telvitra.android.rest.pojo.response.user.User;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The signed-in account's conversations. The client's list is laid over the main screen with its
 * own toolbar; the psychic's is the home of PsychicMainActivity, whose toolbar stands in for it.
 */
public class ChatsListFragment extends BaseToolbarFragment implements ChatsAdapter.Listener {

    private final CompositeDisposable disposable = new CompositeDisposable();
    /**
     * The adapter shares this list; getChats swaps its contents and then notifies.
     */
    private final List<Conversation> chats = new ArrayList<>();
    private ChatsAdapter adapter;
    /**
     * Read from the arguments in onCreate. It decides both the toolbar handling and which chat
     * fragment a tap opens.
     */
    private boolean isPsychic;

    public static ChatsListFragment newInstance(boolean isPsychic) {
        ChatsListFragment fragment = new ChatsListFragment();
        Bundle args = new Bundle();
        args.putBoolean("IS_PSYCHIC", isPsychic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isPsychic = getArguments().getBoolean("IS_PSYCHIC");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats_list, container, false);
        if (isPsychic) {
            // The psychic's list hides its own toolbar, because the host activity's toolbar is
            // used instead.
            view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        } else {
            setupToolbar(view, getString(R.string.messages));
        }
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ChatsAdapter(chats, this);
        recyclerView.setAdapter(adapter);

        // Reloads each time the view is created, including after returning from the back stack.
        ErrorUtils.checkInternetConnection(this::getChats, getContext());
        // Registered per view and unregistered in onDestroyView, so pushes only trigger reloads
        // while the list is shown.
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending load or retry whose callback would otherwise touch this fragment.
        disposable.dispose();
        super.onDestroy();
    }

    /**
     * A new message may change any row's last message and the order, so the list is reloaded.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFcmEvent(FcmEvent event) {
        ErrorUtils.checkInternetConnection(this::getChats, getContext());
    }

    @Override
    public void onChatClick(Conversation chat) {
        // The chat fragment receives the user as JSON and parses it back with Gson.
        String userJson = new Gson().toJson(chat.getUser(), User.class);
        if (isPsychic) {
            // The psychic's chat goes into the activity's main container and always loads its
            // history.
            Objects.requireNonNull(getFragmentManager()).beginTransaction()
                    .add(R.id.main_container, PsychicChatFragment.newInstance(userJson, chat.getUuid()))
                    .addToBackStack(null)
                    .commit();
        } else {
            // The client's chat is laid over the main screen with history loading on and no
            // free-messages dialog.
            Objects.requireNonNull(getFragmentManager()).beginTransaction()
                    .add(R.id.topContainer, ChatFragment.newInstance(userJson, chat.getUuid(), true, false))
                    .addToBackStack(null)
                    .commit();
        }
    }

    private void getChats() {
        disposable.add(Api.getInstance().chat()
                .getConversations(App.getInstance().getSession().getAccessToken(), 0, 50)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // The list is cleared before being refilled, so a reload replaces every row
                    // rather than adding duplicates.
                    chats.clear();
                    chats.addAll(response.getData());
                    adapter.notifyDataSetChanged();
                }, e -> {
                    Log.d(TAG, "getChats: error " + e.getMessage());
                    // After a token refresh the same request runs again.
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, this::getChats);
                }));
    }
}
