/*
 * Stand-in for the engagement SDK's com.moengage.pushbase.MoEPushReceiver (not the real thing).
 * A broadcast receiver for the SDK's alarms: MOE_ACTION_NOTIFICATION_AUTO_DISMISS cancels the
 * notification whose id it carries (NotificationBuilder.addAutoDismiss schedules it);
 * MOE_ACTION_SHOW_NOTIFICATION posts a push again as a re-notification (PushClickDialogTracker's
 * remind-later schedules it).
 */
package com.moengage.pushbase;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import logger.Logger;

public class MoEPushReceiver extends BroadcastReceiver {

    public static final String ACTION_AUTO_DISMISS = "MOE_ACTION_NOTIFICATION_AUTO_DISMISS";
    public static final String ACTION_SHOW_NOTIFICATION = "MOE_ACTION_SHOW_NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (ACTION_AUTO_DISMISS.equals(intent.getAction())) {
            int notificationId = intent.getIntExtra(ACTION_AUTO_DISMISS, -1);
            if (notificationId == -1) {
                return;
            }
            Logger.verbose("MoEPushReceiver onReceive() : dismissing notification " + notificationId);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(notificationId);
            }
        } else if (ACTION_SHOW_NOTIFICATION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                return;
            }
            extras.putBoolean("moe_re_notify", true);
            kb.a_2.d.a().showNotification(context, extras);
        }
    }
}
