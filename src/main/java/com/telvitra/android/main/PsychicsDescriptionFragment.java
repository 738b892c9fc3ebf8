/*
 * Shows one psychic's profile and lets the user start a chat with them. It first renders the
 * FullUser passed in as JSON, then refreshes it from the server by UUID and renders it again.
 * Asking the psychic looks up an existing conversation, decides on history and free messages,
 * creates a conversation when none is known, and finally adds ChatFragment in topContainer. The
 * toolbar belongs to the activity, so the lifecycle callbacks give it a back arrow and the
 * psychic's name while this screen is resumed and hide it when it pauses.
 */
package com.telvitra.android.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.chat.ChatFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.ErrorModel;
import com.telvitra.android.rest.pojo.response.user.FullUser;
import com.telvitra.android.rest.pojo.response.user.User;
import com.telvitra.android.utils.ErrorUtils;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

public class PsychicsDescriptionFragment extends Fragment {

    private static final String TAG = PsychicsDescriptionFragment.class.getSimpleName();

    /**
     * Set from the JSON argument in onCreate and replaced by the server copy in getPsychic.
     * onCreateView reads it at once, so the fragment needs the argument that newInstance sets.
     */
    private FullUser psychic;

    private ImageView avatar;
    private MaterialRatingBar stars;
    private TextView aboutPsychic, shortDescription, aboutPsychicTitle;
    private Button btnAskPsychic;
    private View progressBar;
    /**
     * The activity's toolbar, not part of this fragment's layout; it stays null when the activity
     * has none.
     */
    private Toolbar toolbar;

    /**
     * Disposed in onDestroy. A disposed CompositeDisposable disposes anything added later right
     * away, so requests started after that never deliver.
     */
    private final CompositeDisposable disposable = new CompositeDisposable();

    public static PsychicsDescriptionFragment newInstance(String json) {

        PsychicsDescriptionFragment fragment = new PsychicsDescriptionFragment();
        Bundle args = new Bundle();
        args.putString("JSON", json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            psychic = new Gson().fromJson(getArguments().getString("JSON"), FullUser.class);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_psychic_description, container, false);
        if (getActivity() != null) {
            toolbar = getActivity().findViewById(R.id.toolbar);
        }

        if (toolbar != null) {
            // The activity is captured once for the back click. Calling onBackPressed pops the
            // back stack entry that added this screen.
            Activity activity = getActivity();
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setNavigationOnClickListener(v -> {
                if (activity != null) {
                    activity.onBackPressed();
                }
            });
            toolbar.setTitle(psychic.getUser().getName());
        }

        initView(view);
        fillFields();
        // The server refresh runs only after a connectivity check, by which time the views already
        // show the passed-in data.
        ErrorUtils.checkInternetConnection(this::getPsychic, getContext());

        return view;
    }

    @Override
    public void onResume() {

        // Restores the arrow, visibility and title that onPause cleared, each time the screen
        // returns to the foreground.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
            toolbar.setVisibility(View.VISIBLE);
            toolbar.setTitle(psychic.getUser().getName());
        }
        super.onResume();
    }

    @Override
    public void onPause() {

        if (toolbar != null) {
            // Undoes onResume, so the shared toolbar does not keep this psychic's name and back
            // arrow once the screen pauses.
            toolbar.setNavigationIcon(null);
            toolbar.setVisibility(View.GONE);
            toolbar.setTitle(R.string.app_name_with_mark);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {

        if (toolbar != null) {
            // Made visible again because onPause left it hidden; the title reset done in onPause
            // stays.
            toolbar.setVisibility(View.VISIBLE);
        }
        disposable.dispose();
        super.onDestroy();
    }

    private void initView(View view) {

        avatar = view.findViewById(R.id.avatar);
        stars = view.findViewById(R.id.stars);
        aboutPsychic = view.findViewById(R.id.aboutPsychic);
        btnAskPsychic = view.findViewById(R.id.btnAskPsychic);
        shortDescription = view.findViewById(R.id.shortDescription);
        aboutPsychicTitle = view.findViewById(R.id.aboutPsychicTitle);
        progressBar = view.findViewById(R.id.progressBar);
    }

    private void fillFields() {

        // fillFields runs twice, once with the passed data and once after the refresh, so each
        // call overwrites every view and re-sets the button listener.
        Glide.with(avatar.getContext())
                .load("https://api.service.example/" + psychic.getUser().getAvatar())
                .into(avatar);

        stars.setRating((float) Double.parseDouble(psychic
                .getProfile().getRating()));

        aboutPsychicTitle.setText(String.format("%s %s", getResources().getString(R.string.about)
                , psychic.getUser().getName()));

        shortDescription.setText(psychic.getProfile().getServices());
        aboutPsychic.setText(psychic.getProfile().getDescription());
        btnAskPsychic.setOnClickListener(view -> ErrorUtils.checkInternetConnection(this::startChat,
                getContext()));
    }

    private void getPsychic() {

        // The lambda parameter psychic shadows the field; the fresh FullUser is stored in
        // this.psychic before the fields are refilled. Errors are only logged, so the passed-in
        // data stays on screen.
        disposable.add(Api.getInstance().user().getPsychicProfileByUUID(App.getInstance()
                .getSession().getAccessToken(), psychic.getUser().getUuid())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(psychic -> {
                    this.psychic = psychic;
                    if (toolbar != null) {
                        toolbar.setTitle(psychic.getUser().getName());
                    }
                    fillFields();
                }, e -> Log.d(TAG, "error = " + e)));
    }

    private void startChat() {

        Log.d(TAG, "startChat: ");
        progressBar.setVisibility(View.VISIBLE);
        String accessToken = App.getInstance().getSession().getAccessToken();
        // Looks up an existing conversation with this psychic; a non-empty data list counts as
        // chat history.
        disposable.add(Api.getInstance().chat().getConversationByUserUUID(accessToken,
                psychic.getUser().getUuid(), 0, 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    Log.d(TAG, "startChat response = " + response.getConversation());
                    // Both branches pass the returned conversation UUID on. When that UUID is
                    // null, startConversation creates a conversation first.
                    if (response.getData().size() > 0) {
                        checkStartConversation(() -> startConversation(true, false,
                                response.getConversation()));
                    } else {
                        checkStartConversation(() -> startConversation(false, false,
                                response.getConversation()));
                    }
                    Log.d(TAG, "size = " + response.getData().size());
                }, throwable -> {
                    Log.d(TAG, "error get Conversation = " + throwable.getMessage());
                    progressBar.setVisibility(View.GONE);
                    ErrorModel errorModel = ErrorUtils.errorParser(throwable);
                    // A true result means the token case was handled with startChat as the retry,
                    // so nothing more happens here.
                    if (Utils.checkAndRefreshAccessToken(getActivity(), errorModel, disposable,
                            this::startChat)) {
                        return;
                    }
                    // Any other error leads to a new conversation with no history; error code "4"
                    // turns free messages on for it.
                    checkStartConversation(() -> startConversation(false,
                            "4".equals(errorModel.getCode()), null));
                }));
    }

    /**
     * Declared throws Exception because Action.run does. It is called only inside RxJava subscribe
     * callbacks, whose Consumer.accept may throw checked exceptions.
     */
    private void checkStartConversation(Action action) throws Exception {
        Log.d(TAG, "checkStartConversation: ");
        if (Utils.checkNetworkConnection(getContext())) {
            action.run();
        } else {
            // When offline, the action is handed to the connection-error dialog instead of being
            // run.
            ErrorUtils.showErrorConnectionDialog(getContext(), action);
        }
    }

    private void startConversation(boolean hasHistory, boolean freeMsg, String conversationUuid) {
        Log.d(TAG, "startConversation: ");
        progressBar.setVisibility(View.VISIBLE);
        User user = psychic.getUser();
        String userJson = new Gson().toJson(user, User.class);

        // A null UUID means no conversation is known yet, so one is created on the server first.
        // The retry after a token refresh repeats that creation with the same flags.
        if (conversationUuid == null) {
            String accessToken = App.getInstance().getSession().getAccessToken();
            disposable.add(Api.getInstance().chat().startConversation(accessToken, psychic
                    .getUser().getUuid()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                        Log.d(TAG, "startConversation: response " + response.getUuid());
                        showConversationFragment(userJson, response.getUuid(),
                                hasHistory, freeMsg);
                    }, throwable -> {
                        progressBar.setVisibility(View.GONE);
                        Log.d(TAG, "error " + throwable.getMessage());
                        Utils.checkAndRefreshAccessToken(getActivity(), throwable, disposable,
                                () -> startConversation(hasHistory, freeMsg, null));
                    }));
        } else {
            showConversationFragment(userJson, conversationUuid, hasHistory, freeMsg);
        }
    }

    private void showConversationFragment(String userJson, String conversation,
                                          boolean hasHistory, boolean freeMsg) {
        // Hides the spinner that startChat and startConversation showed, before the chat covers
        // this screen.
        progressBar.setVisibility(View.GONE);
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            // The chat is added to topContainer rather than replacing this fragment, so back from
            // the chat returns here.
            fragmentManager.beginTransaction()
                    .add(R.id.topContainer, ChatFragment.newInstance(userJson,
                            conversation, hasHistory, freeMsg))
                    .addToBackStack(null)
                    .commit();
        }
    }

}
