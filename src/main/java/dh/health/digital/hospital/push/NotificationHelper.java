/*
 * Builds and posts a notification that opens MainActivity when tapped. createNotification makes
 * the tap intent, fills the builder, and on Android O and later creates a high-importance channel
 * and moves the builder onto it before posting. Every post uses the same id, so a new call
 * replaces the notification already shown instead of adding a second one.
 */
package dh.health.digital.hospital.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import dh.health.digital.hospital.MainActivity;
import dh.health.digital.hospital.R;

public class NotificationHelper {
    private final Context mContext;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mNotificationManager;

    public NotificationHelper(Context context){
        mContext = context;
    }

    public void createNotification(String title, String msg) {

        Intent targetIntent = new Intent(mContext, MainActivity.class);
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent rather
        // than create a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // On Android O and later this channel id is replaced by the resource id set below; on
        // older versions the id is ignored.
        mBuilder = new NotificationCompat.Builder(mContext, "TONIC");
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        // With auto-cancel off, a tap opens the app but leaves the notification in place. The
        // sound set here applies only below Android O, because from O the channel's settings
        // control sound and vibration.
        mBuilder.setContentTitle(title)//제목
                .setContentText(msg)
                .setAutoCancel(false)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // 26 버전 이상
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The pattern alternates off and on times in milliseconds, starting with a 100 ms wait
            // and then 200 ms on, 300 ms off and so on, for 2800 ms in all.
            long[] pattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
            int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level
            NotificationChannel channel = new NotificationChannel(mContext.getString(R.string.default_notification_channel_id), "NOTIFICATION_CHANNEL_NAME", importance);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            channel.setVibrationPattern(pattern);

            mBuilder.setChannelId(mContext.getString(R.string.default_notification_channel_id));

            // Creating a channel again with an existing id does not reset its importance, lights
            // or vibration, so the settings above take effect only the first time.
            mNotificationManager.createNotificationChannel(channel);
        }

        mNotificationManager.notify(1, mBuilder.build());
    }
}
