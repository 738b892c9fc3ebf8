/*
 * Main screen for a signed-in psychic. It shows the toolbar, the session user's avatar and a chat
 * list, and stacks full-screen fragments over them in main_container. Tapping the avatar opens the
 * account screen. The startChatFromPush override turns a push's sender into a user and opens a
 * chat with them, retrying through the token-refresh helper on error.
 */
package com.telvitra.android.psychic;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseMainActivity;
import com.telvitra.android.chat.ChatsListFragment;
import com.telvitra.android.chat.PsychicChatFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.response.user.User;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PsychicMainActivity extends BaseMainActivity {

    private static final String TAG = "PsychicMainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_psychic);

        setupToolbar();

        ShapeableImageView avatar = findViewById(R.id.avatar);

        // Without a session the avatar stays unloaded, but the click listener below is still set.
        if (App.getInstance().getSession() != null) {
            // The avatar field is appended to a fixed server base address to form the image URL,
            // which Glide loads into the image view.
            Glide.with(this).load("https://api.app.example/" + App.getInstance().getSession().getUser().getAvatar()).into(avatar);
        }

        avatar.setOnClickListener(v -> {
            startFragment(PsychicProfileFragment.newInstance());
        });

        // The chat list goes into its own container with replace, separate from main_container
        // where startFragment stacks screens.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.chat_list_container, ChatsListFragment.newInstance(true))
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The avatar is this screen's way to the account.
        menu.findItem(R.id.profile_icon).setVisible(false);
        return true;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.app_name));
        setSupportActionBar(toolbar);
    }

    /**
     * Adds rather than replaces, keeping the screen underneath, and records the transaction so
     * that Back removes the added fragment.
     */
    private void startFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().add(R.id.main_container, fragment).addToBackStack(null).commit();
    }

    @Override
    protected void startChatFromPush(String chatId, Intent intent) {
        // Looks up the sender given in the intent's sender extra, then passes that user to the
        // chat fragment as Gson JSON along with chatId. On error the refresh helper may rerun this
        // method with the same chat and intent.
        disposable.add(Api.getInstance()
                .user()
                .getNonPsychicProfileByUUID(App.getInstance().getSession().getAccessToken(), intent.getStringExtra("sender"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(fullUser -> {
                    startFragment(PsychicChatFragment.newInstance(new Gson().toJson(fullUser.getUser(), User.class), chatId));
                }, error -> {
                    Utils.checkAndRefreshAccessToken(this, error, disposable, () -> startChatFromPush(chatId, intent));
                }));
    }
}
