/*
 * Stand-in for the engagement SDK's com.moengage.pushbase.activities.PushTracker (not the real
 * thing). An activity without a screen that a notification's content intent and action buttons
 * open: it logs the click (NotificationUtils.logNotificationClick, which also marks the inbox
 * message clicked), removes the notification and opens the app's launch activity with the push's
 * extras.
 */
package com.moengage.pushbase.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import logger.Logger;
import push.notification.NotificationUtils;

public class PushTracker extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            NotificationUtils.logNotificationClick(getApplicationContext(), intent);
            cancelNotification(this, intent);
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null) {
                if (intent != null && intent.getExtras() != null) {
                    launch.putExtras(intent.getExtras());
                }
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(launch);
            } else {
                Logger.warn("PushTracker onCreate() : the app has no launch activity");
            }
        } catch (Exception e) {
            Logger.error("PushTracker onCreate() : ", e);
        }
        finish();
    }

    /** Removes the notification named by the intent's MOE_NOTIFICATION_ID, if any. */
    static void cancelNotification(Context context, Intent intent) {
        if (intent == null || !intent.hasExtra("MOE_NOTIFICATION_ID")) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(intent.getIntExtra("MOE_NOTIFICATION_ID", -1));
        }
    }
}
