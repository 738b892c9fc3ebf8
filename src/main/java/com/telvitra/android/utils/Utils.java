package com.telvitra.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.login.StartActivity;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.ErrorModel;
import com.telvitra.android.rest.pojo.request.user.DeviceRequest;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public class Utils {

    private static final String TAG = "Utils";

    public static void hideStatusBar(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Either argument may be null (a detached fragment's context or view); then nothing happens.
     */
    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A dialog with an OK button that only closes it; the caller shows it.
     */
    public static AlertDialog showAlertDialog(String title, String message, Context context) {
        return new AlertDialog.Builder(context)
                .setTitle(ErrorUtils.changeFont(title, context, "fonts/HelveticaNeueMedium.ttf"))
                .setMessage(ErrorUtils.changeFont(message, context, "fonts/HelveticaNeueLight.ttf"))
                .setPositiveButton(ErrorUtils.changeFont(context.getString(android.R.string.ok), context,
                        "fonts/HelveticaNeueBd.ttf"), null)
                .create();
    }

    public static boolean checkNetworkConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean checkAndRefreshAccessToken(Activity activity, Throwable throwable,
                                                     CompositeDisposable disposable, Action retry) {
        return checkAndRefreshAccessToken(activity, ErrorUtils.errorParser(throwable), disposable, retry);
    }

    /**
     * Takes the server's TOKEN_EXPIRED error when a session exists: refreshes the tokens, stores
     * the new session and runs retry. If the refresh fails the session ends and, with an activity,
     * the start screen replaces it.
     *
     * @return true when the error was taken, false for any other error
     */
    public static boolean checkAndRefreshAccessToken(Activity activity, ErrorModel error,
                                                     CompositeDisposable disposable, Action retry) {
        LogInResponse session = App.getInstance().getSession();
        if (!"TOKEN_EXPIRED".equals(error.getCode()) || session == null) return false;

        disposable.add(Api.getInstance().auth()
                .refresh(session.getRefreshToken())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    App.getInstance().setSession(response);
                    retry.run();
                }, e -> {
                    Log.d(TAG, "checkAndRefreshAccessToken: refresh failed " + e.getMessage());
                    App.getInstance().setSession(null);
                    if (activity != null) {
                        activity.startActivity(new Intent(activity, StartActivity.class));
                        activity.finish();
                    }
                }));
        return true;
    }

    /**
     * Sends the FCM token (null clears it) and the device name for the current session, if any.
     */
    public static void updateDeviceInfo(Context context, String fcmToken, CompositeDisposable disposable) {
        LogInResponse session = App.getInstance().getSession();
        if (session == null) return;

        disposable.add(Api.getInstance().user()
                .updateDeviceInfo(session.getAccessToken(),
                        new DeviceRequest(fcmToken, Build.MODEL + ", API " + Build.VERSION.SDK_INT))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> Log.d(TAG, "updateDeviceInfo: sent"),
                        e -> Log.d(TAG, "updateDeviceInfo: error " + e.getMessage())));
    }

    /**
     * Asks whether this version, 1.3.2 (49), is still supported; if not, tells the user to update.
     */
    public static void checkSupportVersions(CompositeDisposable disposable) {
        disposable.add(Api.getInstance().auth()
                .checkVersion("1.3.2", 49)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    if (!response.isSupported()) {
                        Toast.makeText(App.getInstance(), R.string.update_required, Toast.LENGTH_LONG).show();
                    }
                }, e -> Log.d(TAG, "checkSupportVersions: error " + e.getMessage())));
    }
}
