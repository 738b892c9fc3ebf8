package com.telvitra.android.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Button;

import com.orhanobut.hawk.Hawk;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.utils.Utils;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Main screens of both account types: the options menu with the messages button showing the
 * unread count, the device info sent at start, and the chat a push asked for.
 */
public abstract class BaseMainActivity extends BaseActivity {

    protected final CompositeDisposable disposable = new CompositeDisposable();
    protected Button messagesBtn;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass has set its content, once per start (not on recreation).
        if (savedInstanceState == null) {
            Utils.updateDeviceInfo(this, Hawk.get("FCM_TOKEN"), disposable);
            String conversation = getIntent().getStringExtra("conversation");
            if (conversation != null) {
                startChatFromPush(conversation, getIntent());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        messagesBtn = (Button) menu.findItem(R.id.messages).getActionView();
        App.getInstance().getBadge().observe(this, count -> messagesBtn.setText(count != null && count > 0
                ? getString(R.string.messages_format, count) : getString(R.string.messages)));
        return true;
    }

    @Override
    protected void onDestroy() {
        disposable.dispose();
        super.onDestroy();
    }

    /**
     * Opens the chat of a push; the intent carries its "sender".
     */
    protected abstract void startChatFromPush(String conversationUuid, Intent intent);
}
