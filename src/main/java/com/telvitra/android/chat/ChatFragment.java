/*
 * Shows one conversation and sends into it. onCreate reads the argument bundle and takes the
 * message list from Messenger. onCreateView builds an adapter over that same list, wires the send
 * and ideas buttons, optionally loads history and subscribes to EventBus. Every network call first
 * passes through ErrorUtils.checkInternetConnection; on failure it goes to
 * Utils.checkAndRefreshAccessToken with itself as the retry. The EventBus subscription lives as
 * long as the view, while the pending requests live until onDestroy.
 */
package com.telvitra.android.chat;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseToolbarFragment;
import com.telvitra.android.bus.FcmEvent;
import com.telvitra.android.bus.QuestionEvent;
import com.telvitra.android.chat.question.CategoriesFragment;
import com.telvitra.android.firebase.FcmBody;
import com.telvitra.android.login.FreeMessagesDialogFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.Messenger;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.rest.pojo.response.chat.Message;
import com.telvitra.android.rest.pojo.response.user.User;
import com.telvitra.android.utils.ChatFragmentStatus;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A client's conversation with a psychic (user is the other side). Messages go through Messenger;
 * pushes for this conversation are appended while the view exists.
 */
public class ChatFragment extends BaseToolbarFragment {

    /**
     * Holds every request this screen starts, including retries; it is disposed only in onDestroy,
     * not when the view goes.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();
    private User user;
    private String conversationUuid;
    private boolean hasHistory;
    /**
     * The adapter reads this list by reference, so each change here must be followed by a notify
     * call on the adapter.
     */
    private List<Message> messages;
    private MessagesAdapter adapter;
    private RecyclerView recyclerView;
    private EditText etMessage;

    /**
     * hasHistory makes the view load the server's messages; freeMsg shows the free-messages dialog
     * on first creation only.
     */
    public static ChatFragment newInstance(String userJson, String conversationUuid, boolean hasHistory,
                                           boolean freeMsg) {
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(arguments(userJson, conversationUuid, hasHistory, freeMsg));
        return fragment;
    }

    /**
     * Protected so PsychicChatFragment can build the same bundle; onCreate reads these keys back.
     */
    protected static Bundle arguments(String userJson, String conversationUuid, boolean hasHistory,
                                      boolean freeMsg) {
        Bundle args = new Bundle();
        args.putString("USER", userJson);
        args.putString("CONVERSATION", conversationUuid);
        args.putBoolean("HAS_HISTORY", hasHistory);
        args.putBoolean("FREE_MSG", freeMsg);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // USER holds a User serialized with Gson; onCreateView needs it for the toolbar title.
            user = new Gson().fromJson(getArguments().getString("USER"), User.class);
            conversationUuid = getArguments().getString("CONVERSATION");
            hasHistory = getArguments().getBoolean("HAS_HISTORY");
            // Shown once, not again when the fragment is recreated.
            if (savedInstanceState == null && getArguments().getBoolean("FREE_MSG")) {
                ErrorUtils.checkInternetConnection(this::showFreeMessages, getContext());
            }
        }
        // Runs whether or not there were arguments; the adapter created later shares this list.
        messages = Messenger.getMessages(conversationUuid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat, container, false);
        setupToolbar(view, user.getName());
        etMessage = view.findViewById(R.id.etMessage);

        recyclerView = view.findViewById(R.id.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        // Stacking from the end keeps a short conversation at the bottom, next to the input field.
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        // A stored session is required here; its user's uuid decides which messages the adapter
        // draws as own.
        adapter = new MessagesAdapter(messages, App.getInstance().getSession().getUser().getUuid());
        recyclerView.setAdapter(adapter);

        view.findViewById(R.id.btnSend).setOnClickListener(v -> {
            // The text is trimmed, so "  hi " is sent as "hi" and whitespace-only input sends
            // nothing.
            String text = etMessage.getText().toString().trim();
            if (text.isEmpty()) return;
            // The text is captured now, so a retry after a token refresh sends the same words.
            ErrorUtils.checkInternetConnection(() -> sendMessage(text), getContext());
        });
        // Categories go on top of this chat; QuestionFragment pops both and posts a QuestionEvent.
        view.findViewById(R.id.btnIdeas).setOnClickListener(v -> {
            Utils.hideKeyboard(getContext(), v);
            // The categories are added rather than replaced, so this view and its EventBus
            // subscription stay alive to receive the QuestionEvent.
            Objects.requireNonNull(getFragmentManager()).beginTransaction()
                    .add(R.id.topContainer, CategoriesFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        });

        // With no history there is nothing to fetch; the list starts with whatever Messenger
        // already holds.
        if (hasHistory) {
            ErrorUtils.checkInternetConnection(this::loadMessages, getContext());
        }
        // Registered once per view; the matching unregister is in onDestroyView, because EventBus
        // rejects a second registration of the same object.
        EventBus.getDefault().register(this);
        return view;
    }

    /**
     * Screens added on top (the question ideas) don't pause this one, so the chat counts as open
     * until it is closed or the app leaves the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ChatFragmentStatus status = App.getInstance().getChatFragmentStatus();
        // Records in the app-wide status which conversation is on screen while this one is
        // resumed.
        status.isActive = true;
        status.conversationUUID = conversationUuid;
    }

    @Override
    public void onPause() {
        // Only the flag is cleared; conversationUUID keeps the last value until the next resume
        // overwrites it.
        App.getInstance().getChatFragmentStatus().isActive = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        // Runs before super, while getView still returns this view, so the keyboard is closed
        // against it.
        Utils.hideKeyboard(getContext(), getView());
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancels pending loads, sends and retries, so their callbacks no longer touch this
        // fragment.
        disposable.dispose();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFcmEvent(FcmEvent event) {
        FcmBody body = event.getFcmBody();
        // Pushes for other conversations are ignored here.
        if (conversationUuid.equals(body.getConversation())) {
            // The push carries only the sender and the text, so the message is built from those
            // two fields.
            addMessage(new Message(body.getSender(), body.getMessage()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onQuestionEvent(QuestionEvent event) {
        // Fills the input with the picked question and puts the cursor after its last character,
        // so the user can edit or send it.
        etMessage.setText(event.getQuestion());
        etMessage.setSelection(etMessage.length());
    }

    /**
     * The server counts the free questions down as they are sent, so the session's user is read
     * again before the dialog shows its count.
     */
    private void showFreeMessages() {
        // The same session object is updated in place and then written back, so Hawk stores the
        // fresh user.
        LogInResponse session = App.getInstance().getSession();
        disposable.add(Api.getInstance().user().getNonPsychicProfile(session.getAccessToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fullUser -> {
                    session.setUser(fullUser.getUser());
                    App.getInstance().setSession(session);
                    // The dialog opens only after the fresh profile has arrived, so it shows the
                    // server's current count.
                    FreeMessagesDialogFragment.newInstance().show(Objects.requireNonNull(getFragmentManager()), null);
                }, e -> {
                    Log.d(TAG, "showFreeMessages: error " + e.getMessage());
                    // After a token refresh the whole lookup runs again, including the dialog.
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, this::showFreeMessages);
                }));
    }

    /**
     * Appends the messages not held yet; pages until the server's total is reached.
     */
    private void loadMessages() {
        disposable.add(Messenger.load(conversationUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Each page is appended to the end of the list, and the view scrolls to the
                    // newest message.
                    messages.addAll(response.getData());
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(messages.size() - 1);
                    // Paging stops on an empty page or once the list holds the total. Example:
                    // total 120 with pages of 50 loads at 50 and 100, then stops at 120 because
                    // 120 is not below 120.
                    if (!response.getData().isEmpty() && messages.size() < response.getPagination().getTotal()) {
                        loadMessages();
                    }
                }, e -> {
                    Log.d(TAG, "loadMessages: error " + e.getMessage());
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, this::loadMessages);
                }));
    }

    private void sendMessage(String text) {
        disposable.add(Messenger.send(conversationUuid, text)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(message -> {
                    // The input is cleared only on success, so a failed send keeps the typed text
                    // for the retry.
                    etMessage.setText("");
                    addMessage(message);
                }, e -> {
                    Log.d(TAG, "sendMessage: error " + e.getMessage());
                    // The retry resends the same text once the token has been refreshed.
                    Utils.checkAndRefreshAccessToken(getActivity(), e, disposable, () -> sendMessage(text));
                }));
    }

    private void addMessage(Message message) {
        messages.add(message);
        // Notifies only the single inserted row at the end, so existing rows are not rebound.
        adapter.notifyItemInserted(messages.size() - 1);
        recyclerView.scrollToPosition(messages.size() - 1);
    }
}
