package com.telvitra.android;

import android.app.Application;

import androidx.lifecycle.MutableLiveData;

import com.orhanobut.hawk.Hawk;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.utils.ChatFragmentStatus;

/**
 * Application singleton: the stored session, the open chat's status and the unread badge.
 */
public class App extends Application {

    private static final String SESSION = "SESSION";
    private static App instance;

    /**
     * True while one of the app's activities is resumed.
     */
    public boolean isForeground;

    private final ChatFragmentStatus chatFragmentStatus = new ChatFragmentStatus();
    private final MutableLiveData<Integer> badge = new MutableLiveData<>();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Hawk.init(this).build();
    }

    /**
     * The session kept in Hawk, so it survives a restart; null when logged out.
     */
    public LogInResponse getSession() {
        return Hawk.get(SESSION);
    }

    /**
     * Stores the session; null ends it.
     */
    public void setSession(LogInResponse session) {
        if (session == null) {
            Hawk.delete(SESSION);
        } else {
            Hawk.put(SESSION, session);
        }
    }

    public ChatFragmentStatus getChatFragmentStatus() {
        return chatFragmentStatus;
    }

    /**
     * Posted, so it may be called from the messaging service's worker thread.
     */
    public void setBadge(int count) {
        badge.postValue(count);
    }

    public MutableLiveData<Integer> getBadge() {
        return badge;
    }
}
