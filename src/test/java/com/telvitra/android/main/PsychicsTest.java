/*
 * Covers the client's main screen: the psychic lists, a psychic's details and the ask flow, the
 * notification permission request, and the minimum-build check. main logs in and starts
 * MainActivity with the extras LoginFragment would pass. page finds one pager page's list by its
 * POSITION argument, and row scrolls a list so the row is laid out. askAnother backs out of the
 * chat and the details before asking the next psychic. Backend data changed during a test, a
 * psychic's services or the server's minBuild, is restored in a finally block.
 */
package com.telvitra.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.telvitra.android.App;
import com.telvitra.android.AppTestBase;
import com.telvitra.android.R;
import com.telvitra.android.chat.ChatFragment;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.auth.AuthRequest;
import com.telvitra.android.rest.pojo.request.user.PsychicRequestBody;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.views.ModePicker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PsychicsTest extends AppTestBase {

    /** MainActivity as LoginFragment starts it for a client. */
    private static MainActivity main(String email) {
        LogInResponse session = login(email);
        // FREE_MSG is true only while the logged-in user still has free messages.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("JSON_USER_LOGIN", new Gson().toJson(session)).putExtra("LOGIN", "LOGIN")
                .putExtra("SHOW_FLAG", false).putExtra("FREE_MSG", session.getUser().getFreeMessages() > 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static RecyclerView page(MainActivity main, int position) {
        for (Fragment f : top(main, R.id.psychics_container).getChildFragmentManager().getFragments()) {
            // Pages are matched by their POSITION argument rather than by their order in the
            // fragment list.
            if (f.requireArguments().getInt("POSITION") == position) return f.requireView().findViewById(R.id.recycler_view);
        }
        // Fails the test when no page with that position exists.
        throw new AssertionError("no page " + position);
    }

    /** Scrolls the list to the row and returns the shown row. */
    private static View row(RecyclerView list, int i) {
        scrollTo(list, i);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Leaves the open chat and details, then asks psychic i of the list. */
    private static ChatFragment askAnother(MainActivity main, RecyclerView list, int i) {
        // The first back closes the chat and the second the psychic's details, which leaves the
        // list showing.
        main.onBackPressed();
        main.onBackPressed();
        idle();
        row(list, i).performClick();
        idle();
        click(top(main, R.id.psychics_container).requireView(), R.id.btnAskPsychic);
        return (ChatFragment) top(main, R.id.topContainer);
    }

    /** The names in the list, read row by row while scrolling down. */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // getItemCount is read on each pass, so rows loaded while scrolling extend the loop: 10
        // rows at first end as 12 names.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list, i).findViewById(R.id.tvName)).getText().toString());
        }
        return names;
    }

    @Test
    public void browsesTopRatedAndNewestInPagesOfTen() {
        MainActivity main = main(newClient());
        RecyclerView rated = page(main, 0);
        assertEquals(10, rated.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Luna", "Orion", "Iris", "Sol", "Vera", "Nova", "Ember", "Sage", "Rhea", "Atlas",
                "Mira", "Kai"), names(rated));

        ViewPager pager = main.findViewById(R.id.pager_psychic);
        ModePicker picker = main.findViewById(R.id.tab);
        // Tapping the picker's second tab moves the pager to page 1. Moving the pager afterwards
        // keeps the picker's selected tab in step.
        picker.getChildAt(1).performClick();
        idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList("Sol", "Sage", "Orion", "Nova", "Atlas", "Iris", "Kai", "Ember", "Mira", "Luna",
                "Rhea", "Vera"), names(page(main, 1)));
        pager.setCurrentItem(0);
        assertEquals(0, picker.getSelectedTab());
        pager.setCurrentItem(1);
        assertEquals(1, picker.getSelectedTab());

        SwipeRefreshLayout refresher = main.findViewById(R.id.refresher);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresher, "mListener")).onRefresh();
        assertTrue(refresher.isRefreshing());
        idle();
        assertFalse(refresher.isRefreshing());
        // After the refresh the pager stays on page 1. Its list reloads to the first 10 rows and
        // scrolls out to 12 again.
        assertEquals(1, pager.getCurrentItem());
        assertEquals(10, page(main, 1).getAdapter().getItemCount());
        assertEquals(12, names(page(main, 1)).size());
    }

    @Test
    public void offlineTheListAsksToTryAgainWithNoSpinner() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before MainActivity starts.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = main(newClient());
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.refresher)).isRefreshing());
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.no_connection)));
    }

    @Test
    public void askOpensTheChatWithThePsychicFindingItAgainLater() {
        MainActivity main = main(newClient());
        // Dismisses the free-questions dialog shown on entry, so it does not count as a later
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();
        String vera = Api.getInstance().auth().login(new AuthRequest("vera@example.com", "secret1")).blockingGet().getAccessToken();
        RecyclerView rated = page(main, 0);
        // The services text changes after the list has loaded, so the details can only show it by
        // fetching fresh data. The finally block restores the text for other tests.
        Api.getInstance().user().updatePsychic(vera, new PsychicRequestBody("Runes, asked anew.")).blockingGet();
        try {
            // Row 4 is the fifth top-rated name, the psychic whose text was just changed.
            row(rated, 4).performClick();
            idle();
        } finally {
            Api.getInstance().user().updatePsychic(vera, new PsychicRequestBody("Rune casting.")).blockingGet();
        }
        View details = top(main, R.id.psychics_container).requireView();
        assertTrue(texts(details), texts(details).contains("Runes, asked anew."));

        click(details, R.id.btnAskPsychic);
        ChatFragment chat = (ChatFragment) top(main, R.id.topContainer);
        String uuid = chat.requireArguments().getString("CONVERSATION");
        // A first ask has no earlier conversation, so HAS_HISTORY is false.
        assertFalse(chat.requireArguments().getBoolean("HAS_HISTORY"));
        assertTrue(dialogTexts(), dialogTexts().contains("You have 3 free questions"));
        ShadowDialog.getLatestDialog().dismiss();
        type(chat.requireView(), R.id.etMessage, "Hello");
        click(chat.requireView(), R.id.btnSend);
        main.onBackPressed();
        idle();

        click(details, R.id.btnAskPsychic);
        chat = (ChatFragment) top(main, R.id.topContainer);
        // Asking the same psychic again reuses the conversation UUID, marks it as having history
        // and shows no dialog.
        assertEquals(uuid, chat.requireArguments().getString("CONVERSATION"));
        assertTrue(chat.requireArguments().getBoolean("HAS_HISTORY"));
        assertEquals("", dialogTexts());

        // Another psychic: the dialog counts the question already sent.
        chat = askAnother(main, rated, 0);
        // One question has been sent, so the count drops from 3 to 2.
        assertTrue(dialogTexts(), dialogTexts().contains("You have 2 free questions"));
        ShadowDialog.getLatestDialog().dismiss();
        for (String text : new String[] {"Two", "Three"}) {
            type(chat.requireView(), R.id.etMessage, text);
            click(chat.requireView(), R.id.btnSend);
        }

        // No free messages left and no conversation: the server answers an empty one; a new chat, no dialog.
        chat = askAnother(main, rated, 1);
        assertFalse(chat.requireArguments().getBoolean("HAS_HISTORY"));
        assertEquals("", dialogTexts());
        String token = App.getInstance().getSession().getAccessToken();
        // Three conversations, one for each psychic asked; the last one is empty.
        assertEquals(3, Api.getInstance().chat().getConversations(token, 0, 10).blockingGet().getPagination().getTotal());
    }

    @Test
    public void asksForTheNotificationPermissionUnlessGranted() {
        PermissionsRequest request = shadowOf(main(newClient())).getLastRequestedPermission();
        assertEquals(10, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS), Arrays.asList(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Once the permission is granted, a new MainActivity makes no request.
        assertNull(shadowOf(main(newClient())).getLastRequestedPermission());
    }

    @Test
    public void tellsToUpdateOnlyWhenTheBuildIsNoLongerSupported() {
        main(newClient());
        assertNull(ShadowToast.getTextOfLatestToast());
        // The old value is kept so the finally block can restore it for other tests.
        int minBuild = ReflectionHelpers.getField(SERVER, "minBuild");
        // 50 is above the build the start screen shows, 49, so this second start must show the
        // update toast.
        ReflectionHelpers.setField(SERVER, "minBuild", 50);
        try {
            main(newClient());
        } finally {
            ReflectionHelpers.setField(SERVER, "minBuild", minBuild);
        }
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.update_required), ShadowToast.getTextOfLatestToast());
    }
}
