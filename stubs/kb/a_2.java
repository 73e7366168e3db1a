/*
 * Stand-in for the engagement SDK's obfuscated push handler kb.a_2 (not the real thing).
 * It turns a push that the SDK claims into the SDK's notification: parses its data
 * (parser.PayloadParser), builds it with push.notification.NotificationBuilder (big picture when
 * the push has an image, clear and content intents), posts it, schedules its auto-dismiss, logs
 * the impression and adds it to the inbox (NotificationUtils). The SDK's two channels,
 * "moe_default_channel" and "moe_rich_content", are created when missing.
 */
package kb;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import java.util.Map;

import filter.MessageFilter;
import logger.Logger;
import model.NotificationPayload;
import parser.PayloadParser;
import push.notification.NotificationBuilder;
import push.notification.NotificationUtils;
import utils.CoreUtils;

public class a_2 {

    public static final String DEFAULT_CHANNEL_ID = "moe_default_channel";
    public static final String RICH_CONTENT_CHANNEL_ID = "moe_rich_content";
    private static final String PREFS = "moe_push_stand_in";
    private static final String KEY_LAST_NOTIFICATION_ID = "last_notification_id";
    private static final int FIRST_NOTIFICATION_ID = 17987;

    /** The holder that callers reach as {@code kb.a_2.d.a()}. */
    public static final Holder d = new Holder();

    public static final class Holder {
        private final a_2 instance = new a_2();

        public a_2 a() {
            return instance;
        }
    }

    /** Handles a push's data map that qc.a_2 claimed (onMessageReceived). */
    public void d(Context context, Map<String, String> data) {
        if (data == null) {
            return;
        }
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        showNotification(context, extras);
    }

    /**
     * Posts the SDK's notification for a push's extras.
     *
     * @return the id of the posted notification, or -1 when the push was not shown.
     */
    public int showNotification(Context context, Bundle extras) {
        try {
            if (!MessageFilter.getInstance().isValidPayload(extras)) {
                Logger.warn("kb.a_2 showNotification() : not a push of the SDK");
                return -1;
            }
            NotificationPayload payload;
            try {
                payload = new PayloadParser().parse(extras);
            } catch (IllegalArgumentException e) {
                Logger.warn("kb.a_2 showNotification() : invalid payload: " + e.getMessage());
                return -1;
            }
            createChannels(context);
            int notificationId = nextNotificationId(context);
            Intent contentIntent = NotificationUtils.getTrackerIntent(context, payload.payload, notificationId);
            NotificationBuilder notificationBuilder = new NotificationBuilder(context, payload, notificationId, contentIntent);
            NotificationCompat.Builder builder = notificationBuilder.build();
            if (!CoreUtils.isEmptyString(payload.imageUrl)) {
                builder = notificationBuilder.addBigPicture(builder);
            }
            notificationBuilder.addClearAction(builder);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify(notificationId, builder.build());
            notificationBuilder.addAutoDismiss();
            // The impression trims a "DTSDK" suffix off the campaign id in the extras, so the
            // inbox keeps the same id that a click later marks.
            NotificationUtils.logNotificationImpression(context, payload.payload);
            NotificationUtils.addNotificationToInbox(context, payload.payload);
            return notificationId;
        } catch (Exception e) {
            Logger.error("kb.a_2 showNotification() : ", e);
            return -1;
        }
    }

    private static void createChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (manager.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID, "General", NotificationManager.IMPORTANCE_DEFAULT));
        }
        if (manager.getNotificationChannel(RICH_CONTENT_CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(RICH_CONTENT_CHANNEL_ID, "Rich content", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private static synchronized int nextNotificationId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int last = prefs.getInt(KEY_LAST_NOTIFICATION_ID, FIRST_NOTIFICATION_ID - 1);
        int next = last >= Integer.MAX_VALUE - 1 ? FIRST_NOTIFICATION_ID : last + 1;
        prefs.edit().putInt(KEY_LAST_NOTIFICATION_ID, next).apply();
        return next;
    }
}
