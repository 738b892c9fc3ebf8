/*
 * Handles Firebase Cloud Messaging for the app: it stores each new registration token with Hawk
 * and turns incoming data messages into notifications and in-app events. onMessageReceived makes
 * sure the notification channel exists and builds an FcmBody from the data map. It then shows a
 * notification unless the chat screen is open on that same conversation, posts an FcmEvent and
 * updates the app badge. Notifications share one high-importance channel, and tapping one opens
 * the psychic or user main activity with the conversation and sender ids as extras.
 */
package com.telvitra.android.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.orhanobut.hawk.Hawk;
import com.telvitra.android.App;
import com.telvitra.android.R;
import com.telvitra.android.bus.FcmEvent;
import com.telvitra.android.main.MainActivity;
import com.telvitra.android.psychic.PsychicMainActivity;
import com.telvitra.android.utils.ChatFragmentStatus;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

@SuppressWarnings("ALL")
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";
    private static final String CHANNEL_ID = "MPS";
    private static final CharSequence CHANNEL_NAME = "My Psychic";
    private static final int MAIN_NOTIFICATION_ID = 0;
    private static final int SECOND_NOTIFICATION_ID = 1;
    /**
     * Fetched lazily by getManager and reused for the service's lifetime.
     */
    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels exist only from Android 8.0, and checking for an existing one avoids recreating
        // it; onMessageReceived repeats this check before handling each message.
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            if (getManager().getNotificationChannel(CHANNEL_ID) == null) initNotificationChannel(getManager());
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Stored under the key FCM_TOKEN, replacing any earlier token.
        Hawk.put("FCM_TOKEN", token);
    }

    private void showDropdownNotification(Intent intent) {
        // Nothing is shown while App reports the app in the foreground.
        if (App.getInstance().isForeground) return;

        Log.d(TAG, "showDropdownNotification: " + intent.getStringExtra("conversation") + " " + intent.getStringExtra("sender"));

        PendingIntent contentIntent = createPendingIntent(intent.getStringExtra("conversation"), intent.getStringExtra("sender"));


        // The title is read from the intent's gcm.notification.title extra, and its conversation
        // and sender extras feed the tap intent.
        NotificationCompat.Builder builder = getNotificationBuilder(CHANNEL_ID)
                .setContentTitle(intent.getStringExtra("gcm.notification.title"))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setVibrate(new long[]{});

        // The delayed cancel below removes this notification and leaves MAIN_NOTIFICATION_ID alone.
        getManager().notify(SECOND_NOTIFICATION_ID, builder.build());

        // Dismiss the dropdown notification after five seconds
        try {
            // Posting to the main looper gives the delayed cancel a thread with a running looper,
            // whatever thread calls this; any exception from scheduling or cancelling is
            // swallowed.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try {
                    getManager().cancel(SECOND_NOTIFICATION_ID);
                } catch (Exception ignored) {
                }
            }, 5000);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (VERSION.SDK_INT >= VERSION_CODES.O) {
            if (getManager().getNotificationChannel(CHANNEL_ID) == null) initNotificationChannel(getManager());
        }

        ChatFragmentStatus chatFragmentStatus = App.getInstance().getChatFragmentStatus();

        Map<String, String> data = remoteMessage.getData();
        // Only data messages are handled, so an empty data map shows and posts nothing. badge must
        // be present and numeric: Integer.parseInt throws NumberFormatException on null or text,
        // which ends handling before any notification or event.
        if (data.size() > 0) {
            Log.d(TAG, "Message data payload: " + data);
            FcmBody fcmBody = new FcmBody(data.get("sender"),
                    data.get("message"),
                    data.get("type"),
                    data.get("conversation"),
                    Integer.parseInt(data.get("badge")));

            // Example: with the chat screen active on conversation A, a push for A only updates
            // the open chat through the event below, while a push for B also shows a notification.
            if (!chatFragmentStatus.isActive || !chatFragmentStatus.conversationUUID.equals(fcmBody.getConversation())) {
                // The title comes from the notification part. getNotification() returns null for
                // data-only messages, which take the message text as title.
                showMessageNotification(remoteMessage.getNotification() != null
                        ? remoteMessage.getNotification().getTitle() : fcmBody.getMessage(), fcmBody);
            }

            // The event and badge update happen whether or not a notification was shown.
            EventBus.getDefault().post(new FcmEvent(fcmBody));
            App.getInstance().setBadge(fcmBody.badge);
        }
    }

    private void showMessageNotification(String title, FcmBody fcmBody) {
        Log.d(TAG, "fcmBody type = : " + fcmBody.getType());
        PendingIntent contentIntent = createPendingIntent(fcmBody.getConversation(), fcmBody.getSender());

        NotificationCompat.Builder builder = getNotificationBuilder(CHANNEL_ID)
                .setContentTitle(title)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH);

        builder.setVibrate(new long[]{});

        // The fixed id makes each new message notification replace the previous one instead of
        // stacking.
        getManager().notify(MAIN_NOTIFICATION_ID, builder.build());
    }

    private PendingIntent createPendingIntent(String conversationUuid, String senderUuid) {
        Intent intent;
        // A user whose session type is exactly psychic gets PsychicMainActivity; any other type
        // opens MainActivity.
        if ("psychic".equals(App.getInstance().getSession().getUser().getType())) {
            intent = new Intent(this, PsychicMainActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }
        intent.putExtra("conversation", conversationUuid);
        intent.putExtra("sender", senderUuid);

        // A mutability flag is required when targeting API 31 and later. FLAG_ONE_SHOT allows the
        // intent to be sent once; FLAG_UPDATE_CURRENT puts this push's extras in an unsent one.
        return PendingIntent.getActivity(this, MAIN_NOTIFICATION_ID, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private NotificationCompat.Builder getNotificationBuilder(String channelId) {
        Log.d(TAG, "getNotificationBuilder: !!!");
        // Priority, which callers set, only applies below Android 8.0; from 8.0 on, the channel's
        // importance decides instead.
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.psy)
                .setAutoCancel(true);
    }

    private NotificationManager getManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @RequiresApi(api = VERSION_CODES.O)
    private void initNotificationChannel(NotificationManager notificationManager) {
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationManager.createNotificationChannel(createNotificationChannel(CHANNEL_ID, CHANNEL_NAME, defaultSoundUri));
    }

    @RequiresApi(api = VERSION_CODES.O)
    private NotificationChannel createNotificationChannel(String channelID, CharSequence name, Uri defaultSoundUri) {
        // Once the channel exists, Android keeps its importance, sound, lights and vibration
        // settings, so changes here reach only devices where the channel is created fresh; the
        // creation checks skip channels that already exist.
        NotificationChannel channel = new NotificationChannel(channelID, name, NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setShowBadge(true);
        channel.setLightColor(Color.RED);
        channel.enableVibration(true);
        channel.setVibrationPattern(new long[]{500});
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
        channel.setSound(defaultSoundUri, audioAttributes);

        return channel;
    }
}
