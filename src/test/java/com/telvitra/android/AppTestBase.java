package com.telvitra.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.auth.AuthRequest;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.backend.BackendServer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the app under Robolectric against the backend stand-in, started once on a free port unless
 * api.url names a running one. Network calls run at once on the calling thread; results reach the
 * main looper, which idle() drains.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final BackendServer SERVER = System.getProperty("api.url") == null ? BackendServer.start(0) : null;
    private static final AtomicInteger ACCOUNTS = new AtomicInteger();

    static {
        if (SERVER != null) {
            System.setProperty("api.url", "http://127.0.0.1:" + SERVER.port() + "/");
        }
    }

    @Before
    public void runNetworkInline() {
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void resetSchedulers() {
        RxJavaPlugins.reset();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds and resumes the activity that from started last, after checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    /** Registers a new client through the app's Api and returns its email; the password is "secret1". */
    protected static String newClient() {
        String email = "client" + ACCOUNTS.incrementAndGet() + "-" + System.nanoTime() + "@test.example";
        Api.getInstance().auth().register(new AuthRequest("secret1", email, "female", "Client " + ACCOUNTS.get())).blockingGet();
        return email;
    }

    /** Logs in through the app's Api and stores the session as LoginFragment does. */
    protected static LogInResponse login(String email) {
        LogInResponse session = Api.getInstance().auth().login(new AuthRequest(email, "secret1")).blockingGet();
        App.getInstance().setSession(session);
        return session;
    }

    /** Logs in and opens the main screen that StartActivity forwards the stored session to. */
    protected static <T extends Activity> T home(String email, Class<T> type) {
        login(email);
        return next(Robolectric.buildActivity(com.telvitra.android.login.StartActivity.class).setup().get(), type);
    }

    /** The in-process stand-in's record of the account with that uuid. */
    protected static Object account(String uuid) {
        return ((Map<?, ?>) ReflectionHelpers.getField(SERVER, "accounts")).get(uuid);
    }

    /** Scrolls the list to position; the layout that idle() runs binds the rows around it. */
    protected static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        idle();
    }

    protected static Fragment top(FragmentActivity activity, int containerId) {
        return activity.getSupportFragmentManager().findFragmentById(containerId);
    }

    /** Row i of the first list (R.id.recycler_view) under root, after a layout pass. */
    protected static View row(View root, int i) {
        RecyclerView list = root.findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(i);
    }

    /** The action view of an options menu item in the activity's toolbar (R.id.toolbar), the menu made first. */
    protected static View actionView(Activity activity, int itemId) {
        activity.invalidateOptionsMenu();
        idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).getActionView();
    }

    protected static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The text of every shown TextView under root, one a line. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        if (root.isShown() && root instanceof TextView) {
            out.append(((TextView) root).getText()).append('\n');
        } else if (root.isShown() && root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.append(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return out.toString();
    }

    protected static String dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : "";
    }
}
