/*
 * Checks push handling by calling the messaging service's callbacks directly and reading what
 * Robolectric's notification manager recorded. push builds a message bundle, adding the
 * notification keys only while title is set, and passes it to onMessageReceived. tapped expects
 * exactly one notification, cancels all notifications, and returns the intent that the
 * notification's content PendingIntent would start. The main test runs in order, and each step
 * depends on the state left by the one before: a push while the chat list is shown updates the
 * badge and the row; its notification opens that chat; a push for the open chat posts nothing; a
 * data-only push for another conversation does notify; and a push to the psychic opens the psychic
 * chat screen.
 */
package com.telvitra.android.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.hawk.Hawk;
import com.telvitra.android.App;
import com.telvitra.android.AppTestBase;
import com.telvitra.android.R;
import com.telvitra.android.chat.ChatFragment;
import com.telvitra.android.chat.PsychicChatFragment;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.psychic.PsychicMainActivity;
import com.telvitra.android.rest.Api;
import com.telvitra.android.rest.pojo.request.chat.MessageRequest;
import com.telvitra.android.rest.pojo.response.auth.LogInResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;


public class PushTest extends AppTestBase {

    /**
     * JUnit 4 builds a new test instance for each test method, so every test gets its own service,
     * manager and shadow.
     */
    private final MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
    private final NotificationManager manager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);

    /** The notification part's title; null sends a data-only push. */
    private String title = "New message";

    private void push(String conversation, String sender, String text, int badge) {
        Bundle data = new Bundle();
        data.putString("sender", sender);
        data.putString("message", text);
        data.putString("type", "message");
        data.putString("conversation", conversation);
        // The badge is sent as a string. Badge 2 is expected to show as "messages (2)" on the
        // messages button.
        data.putString("badge", String.valueOf(badge));
        if (title != null) {
            data.putString("gcm.n.e", "1");
            data.putString("gcm.notification.title", title);
        }
        // idle lets any main-thread work the service queued run before the caller asserts.
        service.onMessageReceived(new RemoteMessage(data));
        idle();
    }

    /** The intent that tapping the notification starts. */
    private Intent tapped() {
        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // Cancelling all notifications empties the manager, so the next call's count of one sees
        // only notifications from later pushes.
        manager.cancelAll();
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    private static Object stored(String uuid, String field) {
        // Reads the named field of the stored account by reflection, here the saved FCM token.
        return ReflectionHelpers.getField(account(uuid), field);
    }

    @Test
    public void aNewTokenIsStoredAndSentWhenAMainScreenStarts() {
        String token = "token-" + System.nanoTime();
        service.onNewToken(token);
        // The token is kept locally before any login; it reaches the account only once a main
        // screen starts.
        assertEquals(token, Hawk.get("FCM_TOKEN"));
        LogInResponse client = login(newClient());
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(token, stored(client.getUser().getUuid(), "fcmToken"));
    }

    @Test
    public void aPushNotifiesUnlessItsChatIsOpenAndItsNotificationOpensThatChat() {
        LogInResponse luna = login("luna@example.com");
        LogInResponse client = login(newClient());
        String conversation = Api.getInstance().chat().startConversation(client.getAccessToken(), luna.getUser().getUuid()).blockingGet().getUuid();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        View button = actionView(main, R.id.messages);
        button.performClick();
        idle();
        View list = top(main, R.id.topContainer).getView();
        // The message is sent through the API first, so the list refreshed by the push shows it as
        // the last message.
        Api.getInstance().chat().sendMessage(luna.getAccessToken(), conversation, new MessageRequest("Hello from Luna")).blockingGet();
        push(conversation, luna.getUser().getUuid(), "Hello from Luna", 2);
        assertEquals("messages (2)", texts(button).trim());
        assertEquals("Luna\nHello from Luna\n", texts(row(list, 0)));

        Intent intent = tapped();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        ChatFragment chat = (ChatFragment) top(opened, R.id.topContainer);
        assertEquals(conversation, App.getInstance().getChatFragmentStatus().conversationUUID);
        push(conversation, luna.getUser().getUuid(), "Are you there?", 3);
        // With this conversation open in ChatFragment, the push posts no notification; the chat
        // shows the pushed message instead.
        assertEquals(0, notifications.size());
        row(chat.getView(), 0);
        String shown = texts(chat.getView());
        assertTrue(shown, shown.startsWith("Luna\n") && shown.contains("Hello from Luna\nAre you there?\n"));
        // Another conversation's data-only push, while this chat is open, notifies and its tap opens that conversation.
        title = null;
        push("other-conversation", luna.getUser().getUuid(), "Elsewhere", 4);
        // The tap intent carries the pushed conversation, not the one on screen.
        assertEquals("other-conversation", tapped().getStringExtra("conversation"));
        opened.onBackPressed();
        idle();

        // Switches the session to the psychic. The client's push that follows must open
        // PsychicMainActivity on a PsychicChatFragment headed by the client's name.
        login("luna@example.com");
        push(conversation, client.getUser().getUuid(), "Hi", 1);
        PsychicMainActivity home = Robolectric.buildActivity(PsychicMainActivity.class, tapped()).setup().get();
        idle();
        assertTrue(top(home, R.id.main_container) instanceof PsychicChatFragment);
        assertTrue(texts(top(home, R.id.main_container).getView()).startsWith(client.getUser().getName() + "\n"));
    }
}
