/*
 * Robolectric tests of a psychic's own account inside PsychicMainActivity, logged in through
 * home() as seeded psychics. The first test goes from the avatar to PsychicProfileFragment. It
 * changes the question price through choosePrice(), edits the services text and logs out, checking
 * each change against profile(), the server's copy. The second test has a new client send 54
 * messages to a psychic. It then checks the earnings list's first row and that the list shows 50
 * items until scrolling loads the rest.
 */
package com.telvitra.android.psychic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.App;
import com.telvitra.android.AppTestBase;
import com.telvitra.android.R;
import com.telvitra.android.login.StartActivity;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.auth.AuthRequest;
import com.telvitra.android.rest.pojo.request.chat.MessageRequest;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.rest.pojo.response.common.get_earnings_pojo.Datum;
import com.telvitra.android.rest.pojo.response.common.get_earnings_pojo.GetEarningsPojo;
import com.telvitra.android.rest.pojo.response.user.Profile;
import com.telvitra.android.utils.Const;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class PsychicProfileTest extends AppTestBase {

    /**
     * Psychic profile as stored on the server, read with the current session's token.
     */
    private static Profile profile() {
        return Api.getInstance().user().getPsychicProfile(App.getInstance().getSession().getAccessToken()).blockingGet().getProfile();
    }

    /**
     * Asserts that the saved price is the checked row, then picks item and confirms with the
     * positive button.
     */
    private static void choosePrice(View view, int current, int item) {
        click(view, R.id.questionPriceContainer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(current, dialog.getListView().getCheckedItemPosition());
        dialog.getListView().performItemClick(null, item, item);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void accountShowsThePsychicSetsPriceAndServicesAndLogsOut() {
        PsychicMainActivity main = home("atlas@example.com", PsychicMainActivity.class);
        // The avatar, not the menu's profile icon, leads to the account; its placeholder shows offline.
        assertNotNull(main.findViewById(R.id.avatar).getBackground());
        actionView(main, R.id.messages);
        // Psychics do not get the toolbar's profile icon.
        assertFalse(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.profile_icon).isVisible());
        click(main.getWindow().getDecorView(), R.id.avatar);
        assertTrue(top(main, R.id.main_container) instanceof PsychicProfileFragment);
        View view = top(main, R.id.main_container).getView();
        String shown = texts(view);
        assertTrue(shown, shown.contains("Atlas\natlas@example.com\n"));
        assertEquals(4.0f, ((RatingBar) view.findViewById(R.id.stars)).getRating(), 0);

        // Row i stores code codes[i] and shows labels[i]. Row 0 is code 6 shown as $6, row 1 is
        // code 3 shown as $9, and row 2 is code 4 shown as $15, so the codes are not the amounts.
        // Row 2 starts checked.
        String[] codes = {"6", "3", "4"}, labels = {"$6", "$9", "$15"};
        int current = 2;
        for (int item : new int[]{0, 1, 2}) {
            choosePrice(view, current, item);
            assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.question_price_changed_successfully)));
            assertEquals(labels[item], ((TextView) view.findViewById(R.id.tvPrice)).getText().toString());
            assertEquals(codes[item], profile().getPerMessageRateAndroid());
            // The next pass expects the row just saved to be checked.
            current = item;
        }
        // A price the server fails to store is not shown as changed.
        Object atlas = account(App.getInstance().getSession().getUser().getUuid());
        // Swaps the account's stored profile map for an unmodifiable view, so writing the price
        // throws on the server. The finally block restores the original map so the later steps can
        // save.
        Map<String, String> stored = ReflectionHelpers.getField(atlas, "profile");
        ReflectionHelpers.setField(atlas, "profile", Collections.unmodifiableMap(stored));
        try {
            choosePrice(view, current, 0);
        } finally {
            ReflectionHelpers.setField(atlas, "profile", stored);
        }
        assertTrue(dialogTexts(), dialogTexts().contains(main.getString(R.string.error_general)));
        // After the failure, the label and the stored code both stay at the last saved $15 and 4.
        assertEquals("$15", ((TextView) view.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals("4", profile().getPerMessageRateAndroid());

        click(view, R.id.editMyServiceContainer);
        View edit = top(main, R.id.main_container).getView();
        type(edit, R.id.etDescription, "  Tarot and runes ");
        // The counter counts the untrimmed text: 2 leading spaces, 15 characters of words and
        // spaces, then 1 trailing space make 18, out of 1000. The value saved below is trimmed.
        assertEquals("18/1000", ((TextView) edit.findViewById(R.id.tvSize)).getText().toString());
        click(edit, R.id.btnSave);
        assertEquals("Tarot and runes", profile().getServices());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the saved dialog returns to the same profile view.
        assertEquals(view, top(main, R.id.main_container).getView());

        click(view, R.id.btnLogout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        next(main, StartActivity.class);
        assertTrue(main.isFinishing());
        assertNull(App.getInstance().getSession());
    }

    @Test
    public void earningsShowEachQuestionAndPageBy50() throws Exception {
        String mira = Api.getInstance().auth().login(new AuthRequest("mira@example.com", "secret1")).blockingGet().getUser().getUuid();
        LogInResponse client = login(newClient());
        String token = client.getAccessToken();
        String chat = Api.getInstance().chat().startConversation(token, mira).blockingGet().getUuid();
        // The number of earnings is not fixed in advance; the last check uses the server's total,
        // so messages sent as free ones do not matter.
        for (int i = 0; i < 54; i++) {
            Api.getInstance().chat().sendMessage(token, chat, new MessageRequest("question " + i)).blockingGet();
        }

        PsychicMainActivity main = home("mira@example.com", PsychicMainActivity.class);
        click(main.getWindow().getDecorView(), R.id.avatar);
        click(top(main, R.id.main_container).getView(), R.id.myEarningsContainer);
        RecyclerView list = top(main, R.id.main_container).getView().findViewById(R.id.recycler_view);
        scrollTo(list, 0);
        // The first earning the server lists gives the record whose date the first row must show.
        GetEarningsPojo earnings = Api.getInstance().user().getEarnings(App.getInstance().getSession().getAccessToken(), 0, 1)
                .blockingGet();
        Datum newest = earnings.getData().get(0);
        // The backend timestamp is reformatted in the pattern the row uses, in the default locale.
        String date = new SimpleDateFormat("MMM d, yyyy hh:mm a", Locale.getDefault())
                .format(Const.BACKEND_DATE_FORMAT.parse(newest.getCreatedAt()));
        assertEquals(client.getUser().getName() + "\nquestion $9\n" + date + "\n", texts(list.getChildAt(0)));
        // The first load holds 50 rows; scrolling to row 40 must load the rest until the count
        // equals the server's total.
        assertEquals(50, list.getAdapter().getItemCount());
        scrollTo(list, 40);
        assertEquals(earnings.getPagination().getTotal(), list.getAdapter().getItemCount());
    }
}
