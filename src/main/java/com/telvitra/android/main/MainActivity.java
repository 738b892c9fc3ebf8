/*
 * Hosts the main screen that StartFragment opens for users whose type is not psychic. It picks the
 * user JSON from the launch intent and fills the psychics container with a pager built from that
 * JSON. Depending on the launch flags, it may also add a profile editor or show a free-messages
 * dialog. Chats open in R.id.topContainer, either from the inherited messages button or from a
 * push through startChatFromPush, which loads the sender's profile before adding the chat.
 * Requests go into the inherited disposable.
 */
package com.telvitra.android.main;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.base.BaseMainActivity;
import com.telvitra.android.chat.ChatFragment;
import com.telvitra.android.chat.ChatsListFragment;
import com.telvitra.android.login.FreeMessagesDialogFragment;
import com.telvitra.android.profile.EditProfileFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.response.user.User;
import com.telvitra.android.utils.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MainActivity extends BaseMainActivity {

    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            // Guarded because findViewById returns null when activity_main has no toolbar; the
            // title is the app name with mark, lowercased.
            toolbar.setTitle(getString(R.string.app_name_with_mark).toLowerCase());
        }

        Intent intent = getIntent();
        // Any REGISTRATION extra, whatever its value, switches the source to JSON_USER_REGISTR.
        // Without it, JSON_USER_LOGIN is used, which is the key StartFragment sends.
        String jsonUser = intent.getStringExtra("REGISTRATION") == null ?
                intent.getStringExtra("JSON_USER_LOGIN") : intent.getStringExtra
                ("JSON_USER_REGISTR");
        boolean needShowProfile = intent.getBooleanExtra("SHOW_FLAG", false);
        boolean freeMsg = intent.getBooleanExtra("FREE_MSG", false);

        // The profile editor takes precedence: with SHOW_FLAG true, the free-messages dialog is
        // not shown even if FREE_MSG is also true.
        if (needShowProfile) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.topContainer, EditProfileFragment.newInstance(true))
                    .addToBackStack(null)
                    .commit();
        } else if (freeMsg) {
            FreeMessagesDialogFragment.newInstance()
                    .show(getSupportFragmentManager(), null);
        }

        // The pager is placed in every case, independent of the profile-or-dialog branch above.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.psychics_container, PsychicsPagerFragment.newInstance(jsonUser))
                .commit();
        Utils.checkSupportVersions(disposable);
        requestNotificationPermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        // The listener is attached after super.onCreateOptionsMenu, which runs first here, because
        // messagesBtn is an inherited field.
        messagesBtn.setOnClickListener(v -> startChatsList());
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any request code that returns RESULT_OK closes this activity; every other result is
        // ignored.
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void startChatFromPush(String conversationUuid, Intent intent) {

        // Loads the profile of the user named by the intent's sender extra. On the main thread it
        // then adds a ChatFragment for the given conversation, passing true and false in the
        // positions PsychicsDescriptionFragment uses for hasHistory and freeMsg.
        disposable.add(Api.getInstance().user().getPsychicProfileByUUID(App
                .getInstance().getSession().getAccessToken(), intent.getStringExtra
                ("sender"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    getSupportFragmentManager().beginTransaction()
                            .add(R.id.topContainer, ChatFragment.newInstance
                                    (new Gson().toJson(response.getUser(),User.class), conversationUuid,
                                            true, false))
                            .addToBackStack(null)
                            .commit();
                }, e -> {
                    Log.d(TAG, "startChatFromPush: error " + e.getMessage());
                    // On failure, checkAndRefreshAccessToken receives a retry that calls this
                    // method again with the same conversation UUID and intent.
                    Utils.checkAndRefreshAccessToken(this, e, disposable, () ->
                            startChatFromPush(conversationUuid, intent));
                }));
    }

    private void startChatsList() {
        // The chats list is added rather than replaced, so the pager stays in place underneath and
        // back removes the list.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.topContainer, ChatsListFragment.newInstance(false))
                .addToBackStack(null)
                .commit();
    }

    /**
     * Only Android 13 (API 33) and later need the runtime POST_NOTIFICATIONS permission, so
     * earlier versions are never asked. Request code 10 is not read by onActivityResult, which
     * handles activity results, not permission results.
     */
    private void requestNotificationPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                        10);
            }
        }
    }
}
