/*
 * Two UI checks against the backend. The first checks that the question-ideas screen, reached from
 * an open chat, lists every category in order. The second checks that a psychic's services, saved
 * while the access token is expired, are stored once the session is refreshed. The first test
 * opens MainActivity straight into a conversation through its conversation and sender extras. The
 * second gets an expired token by logging in again while a system property sets the token
 * lifetime.
 */
package com.telvitra.android.chat.question;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.App;
import com.telvitra.android.AppTestBase;
import com.telvitra.android.R;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.psychic.PsychicMainActivity;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.auth.AuthRequest;

import org.junit.Test;
import org.robolectric.Robolectric;

public class IdeasTest extends AppTestBase {

    @Test
    public void questionIdeasListAllCategoriesInOrderWhileScrolling() {
        // The psychic's UUID is needed twice: to start the conversation and as the sender extra.
        String kai = Api.getInstance().auth().login(new AuthRequest("kai@example.com", "secret1")).blockingGet().getUser().getUuid();
        String token = login(newClient()).getAccessToken();
        String chat = Api.getInstance().chat().startConversation(token, kai).blockingGet().getUuid();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(App.getInstance(), MainActivity.class)
                .putExtra("conversation", chat).putExtra("sender", kai)).setup().get();
        idle();
        click(top(main, R.id.topContainer).getView(), R.id.btnIdeas);
        RecyclerView list = ((CategoriesFragment) top(main, R.id.topContainer)).getView().findViewById(R.id.recycler_view);
        // Only 10 categories are loaded at first.
        assertEquals(10, list.getAdapter().getItemCount());
        StringBuilder shown = new StringBuilder();
        // getItemCount is read on each pass, so categories loaded while scrolling extend the loop:
        // it starts at 10 and reads 12 names in the end.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            scrollTo(list, i);
            shown.append(texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        assertEquals("Love\nCareer\nMoney\nFamily\nHealth\nFriends\nTravel\nHome\nDreams\nStudies\nSpirit\nFuture\n", shown.toString());
    }

    @Test
    public void servicesSavedWithAnExpiredTokenAreSavedAfterTheRefresh() {
        PsychicMainActivity main = home("atlas@example.com", PsychicMainActivity.class);
        click(main.getWindow().getDecorView(), R.id.avatar);
        click(top(main, R.id.main_container).getView(), R.id.editMyServiceContainer);
        View edit = top(main, R.id.main_container).getView();
        // A negative lifetime makes this login hand out a token that is already expired. The
        // property is cleared at once so later logins get normal tokens.
        System.setProperty("backend.tokenSeconds", "-1");
        String expired = login("atlas@example.com").getAccessToken();
        System.clearProperty("backend.tokenSeconds");
        type(edit, R.id.etDescription, "Astrology charts");
        click(edit, R.id.btnSave);
        // A session token different from the expired one shows the save refreshed it first, and
        // the backend then holds the saved text.
        assertNotEquals(expired, App.getInstance().getSession().getAccessToken());
        assertEquals("Astrology charts", Api.getInstance().user().getPsychicProfile(App.getInstance().getSession()
                .getAccessToken()).blockingGet().getProfile().getServices());
        assertEquals("Astrology charts", ((TextView) edit.findViewById(R.id.etDescription)).getText().toString());
    }
}
