/*
 * Stand-in for the engagement SDK's com.moengage.pushbase.activities.PushClickDialogTracker (not
 * the real thing, which asks for a time in a dialog). An activity without a screen that a
 * "remindLater" action button opens: it logs the click, removes the notification and sets an
 * alarm that shows the push again (MoEPushReceiver, as a re-notification) after the action's
 * "remindAfterHours" (default 1 hour).
 */
package com.moengage.pushbase.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.moengage.pushbase.MoEPushReceiver;

import org.json.JSONObject;

import action.ActionData;
import logger.Logger;
import push.notification.NotificationUtils;

public class PushClickDialogTracker extends Activity {

    public static final long DEFAULT_REMIND_AFTER_HOURS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        try {
            if (intent != null && intent.getExtras() != null) {
                long remindAfterHours = remindAfterHours(intent);
                NotificationUtils.logNotificationClick(getApplicationContext(), intent);
                PushTracker.cancelNotification(this, intent);
                int notificationId = intent.getIntExtra("MOE_NOTIFICATION_ID", 0);
                Bundle push = new Bundle(intent.getExtras());
                push.remove("MOE_NOTIFICATION_ID");
                push.remove("moe_action");
                push.remove("moe_action_id");
                Intent show = new Intent(this, MoEPushReceiver.class)
                        .setAction(MoEPushReceiver.ACTION_SHOW_NOTIFICATION)
                        .putExtras(push);
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, notificationId, show, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP,
                        System.currentTimeMillis() + remindAfterHours * 60L * 60L * 1000L, pendingIntent);
            }
        } catch (Exception e) {
            Logger.error("PushClickDialogTracker onCreate() : ", e);
        }
        finish();
    }

    private static long remindAfterHours(Intent intent) {
        Parcelable[] actions = intent.getParcelableArrayExtra("moe_action");
        if (actions != null && actions.length > 0 && actions[0] instanceof ActionData) {
            try {
                long hours = new JSONObject(((ActionData) actions[0]).data).optLong("remindAfterHours", DEFAULT_REMIND_AFTER_HOURS);
                if (hours > 0) {
                    return hours;
                }
            } catch (Exception e) {
                Logger.error("PushClickDialogTracker remindAfterHours() : ", e);
            }
        }
        return DEFAULT_REMIND_AFTER_HOURS;
    }
}
