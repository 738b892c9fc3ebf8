/*
 * Drives one full chat round trip through the real screens against the backend. A new client opens
 * the first listed psychic and sends two typed messages plus one question picked from the ideas
 * list. The seeded psychic account then signs in, finds that conversation first in its chat list
 * and answers. Finally the client signs back in, finds the answer in its messages list and reopens
 * the chat. At each stage the shared ChatFragmentStatus from App is checked: active on the same
 * conversation UUID while a chat is shown, inactive after leaving it.
 */
package com.telvitra.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvitra.android.App;
import com.telvitra.android.AppTestBase;
import com.telvitra.android.R;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.main.PsychicsDescriptionFragment;
import com.telvitra.android.psychic.PsychicMainActivity;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.Messenger;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;
import com.telvitra.android.utils.ChatFragmentStatus;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ChatTest extends AppTestBase {

    /**
     * Clicks the row, then lets queued main-thread work run, so the screen it opens is in place
     * before the next lookup.
     */
    private static void tap(View row) {
        row.performClick();
        idle();
    }

    /** Signs in as on another device: nothing held from the other account's session. */
    private static LogInResponse as(String email) {
        // The release comes before the login, so the new session does not start with the previous
        // account's Messenger.
        Messenger.release();
        return login(email);
    }

    @Test
    public void aClientAsksAPsychicWhoAnswers() {
        String email = newClient();
        LogInResponse client = login(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        tap(row(main.findViewById(R.id.psychics_container), 0));
        Fragment details = top(main, R.id.psychics_container);
        assertTrue(details instanceof PsychicsDescriptionFragment);
        click(details.getView(), R.id.btnAskPsychic);
        // A new client's first ask shows the free-questions dialog. Its text is passed as the
        // assert message, so a failure prints what was shown.
        assertTrue(dialogTexts(), dialogTexts().contains("You have 3 free questions"));

        ChatFragment chat = (ChatFragment) top(main, R.id.topContainer);
        View view = chat.getView();
        ChatFragmentStatus status = App.getInstance().getChatFragmentStatus();
        String conversation = status.conversationUUID;
        // The UUID is captured here so later asserts can prove that picking an idea and reopening
        // the chat stay on this same conversation.
        assertTrue(status.isActive && conversation != null);
        for (String text : new String[]{"Hello Luna", "Are you there?"}) {
            type(view, R.id.etMessage, text);
            click(view, R.id.btnSend);
        }
        click(view, R.id.btnIdeas);
        // The ideas button opens the categories list, and tapping its first row opens that
        // category's questions.
        tap(row(top(main, R.id.topContainer).getView(), 0));
        Fragment questions = top(main, R.id.topContainer);
        assertTrue(texts(questions.getView()), texts(questions.getView()).contains("love\nWill I find love soon?"));
        // Tapping a question returns to the same ChatFragment instance and puts the question into
        // the message field without sending it.
        tap(row(questions.getView(), 0));
        assertSame(chat, top(main, R.id.topContainer));
        EditText field = view.findViewById(R.id.etMessage);
        assertEquals("Will I find love soon?", field.getText().toString());
        assertTrue(status.isActive && conversation.equals(status.conversationUUID));
        click(view, R.id.btnSend);
        assertEquals("", field.getText().toString());
        // Three messages: the two typed ones plus the picked question. The field is emptied after
        // each send.
        assertEquals(3, Api.getInstance().chat().getMessages(client.getAccessToken(), conversation, 0, 10)
                .blockingGet().getPagination().getTotal());

        as("luna@example.com");
        PsychicMainActivity home = Robolectric.buildActivity(PsychicMainActivity.class).setup().get();
        idle();
        View first = row(home.findViewById(R.id.chat_list_container), 0);
        // The psychic's first chat row shows the client's name over the last message, which is the
        // picked question.
        assertEquals(client.getUser().getName() + "\nWill I find love soon?\n", texts(first));
        tap(first);
        View answer = top(home, R.id.main_container).getView();
        assertTrue(top(home, R.id.main_container) instanceof PsychicChatFragment);
        // Called only for its effect on the message list before the texts are read; the returned
        // row is not used.
        row(answer, 0);
        String shown = texts(answer);
        // The psychic side holds all three client messages in order and, unlike the client side,
        // offers no question ideas.
        assertTrue(shown, shown.contains("Hello Luna\nAre you there?\nWill I find love soon?\n") && !shown.contains("question ideas"));
        type(answer, R.id.etMessage, "Yes, soon.");
        click(answer, R.id.btnSend);

        as(email);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // The messages action view in the toolbar opens the client's chats list.
        actionView(main, R.id.messages).performClick();
        idle();
        assertTrue(top(main, R.id.topContainer) instanceof ChatsListFragment);
        first = row(top(main, R.id.topContainer).getView(), 0);
        // The client's row now shows the psychic's name over the answer as the last message.
        assertEquals("Luna\nYes, soon.\n", texts(first));
        tap(first);
        view = top(main, R.id.topContainer).getView();
        row(view, 0);
        assertTrue(texts(view), texts(view).contains("Will I find love soon?\nYes, soon.\n"));
        assertTrue(status.isActive && conversation.equals(status.conversationUUID));
        main.onBackPressed();
        idle();
        // Leaving the chat clears the active flag on the same status object captured earlier.
        assertFalse(status.isActive);
        // Reopened, the chat shows the held messages once.
        tap(row(top(main, R.id.topContainer).getView(), 0));
        // Four messages: three from the client plus the answer. Getting exactly 4 shows that
        // reopening does not add the held messages a second time.
        assertEquals(4, ((RecyclerView) top(main, R.id.topContainer).getView().findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }
}
