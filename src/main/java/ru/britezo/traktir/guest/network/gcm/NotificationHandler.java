/*
 * Turns a push payload into stored records and a notification that opens the app. handleMessage
 * parses the raw string into PushMessage objects with JSONParser, saves each one through the
 * shared DBHelper, and passes the id returned by the last save to buildNotification. That method
 * puts the id into an Intent extra for MainActivity_ and posts a notification with the default
 * sound. Tapping the notification opens that activity once and then dismisses the notification.
 */
package ru.britezo.traktir.guest.network.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import java.util.List;

import ru.britezo.traktir.guest.R;
import ru.britezo.traktir.guest.database.DBHelper;
import ru.britezo.traktir.guest.database.entity.PushMessage;
import ru.britezo.traktir.guest.parse.JSONParser;
import ru.britezo.traktir.guest.view.MainActivity_;

public class NotificationHandler {
    private final Context context;
    /**
     * Created lazily by get and then reused, so every caller of get shares one handler and its
     * context.
     */
    private static NotificationHandler notificationHandler;

    public static final String INTENT_EXTRA_PUSH_ID = "push_notification_id";

    public static NotificationHandler get(Context context) {
        if (notificationHandler == null)
            notificationHandler = new NotificationHandler(context);
        return notificationHandler;
    }

    public NotificationHandler(Context context) {
        // Keeps only the application context, so the shared instance does not hold on to an
        // Activity that a caller passed in.
        this.context = context.getApplicationContext();
    }

    public void handleMessage(String message) {
        JSONParser parser = new JSONParser();
        List<PushMessage> messages = parser.parsePushMessage(message);

        DBHelper dbHelper = DBHelper.get(context);

        // Stays 0 when the payload parses to no messages. Otherwise it ends as the id of the last
        // message saved: messages saved as ids 7, 8 and 9 give 9.
        long pushId = 0;
        for (PushMessage msg: messages)
            pushId = dbHelper.savePushMessage(msg);

        buildNotification(pushId);
    }

    private void buildNotification(long pushId) {
        Intent intent = new Intent(context, MainActivity_.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INTENT_EXTRA_PUSH_ID, pushId);

        // The push id, cut to int, is the request code. Pending intents for different ids stay
        // distinct instead of one being reused with its old extras. FLAG_ONE_SHOT lets each one be
        // sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) pushId, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("Push message title")
                .setContentText("body of message")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id is always 0, so each new notification replaces the one still on screen.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
