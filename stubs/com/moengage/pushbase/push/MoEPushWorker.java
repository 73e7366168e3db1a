/*
 * Stand-in for the engagement SDK's com.moengage.pushbase.push.MoEPushWorker (not the real thing).
 * A service started by a notification's delete intent (action ACTION_NOTIFICATION_CLEARED): it
 * deletes the cleared campaign's images (NotificationUtils.deleteImagesIfRequired) and stops.
 */
package com.moengage.pushbase.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import push.notification.NotificationUtils;

public class MoEPushWorker extends Service {

    public static final String ACTION_NOTIFICATION_CLEARED = "ACTION_NOTIFICATION_CLEARED";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NOTIFICATION_CLEARED.equals(intent.getAction()) && intent.getExtras() != null) {
            NotificationUtils.deleteImagesIfRequired(getApplicationContext(), intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
