/*
 * Drives the broadcast receiver that handles a posted incoming-call notification, by replaying the
 * intents saved inside that notification's pending intents. Each test starts from a call pushed
 * while the app is in the background and the screen is unlocked, so the notification carries
 * accept and decline actions plus a full-screen intent. The tests then check what the receiver
 * clears, whether the ringtone stops, and which activity it starts, with which extras.
 */
package dh.health.digital.hospital.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import dh.health.digital.hospital.ActivityOpener;
import dh.health.digital.hospital.video.CallPopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ActivityOpenerTest {
    private Application app;
    private ShadowNotificationManager notifications;
    private Notification call; // its accept, decline and full-screen intents go to ActivityOpener

    /**
     * Resets the ringtone singleton before pushing the call, so the ringing state checked later
     * belongs to this test; the first posted notification is the call.
     */
    @Before
    public void postCall() {
        PushTestSupport.reset();
        PushTestSupport.device(false, false);
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        PushTestSupport.service().onMessageReceived(PushTestSupport.call(PushTestSupport.PAYLOAD));
        call = notifications.getAllNotifications().get(0);
    }

    @Test
    public void acceptClearsAndOpensTheCallDirectly() {
        // Action 0 is accept: it must cancel every notification, silence the ringtone and open the
        // call screen straight into the video call.
        new ActivityOpener().onReceive(app, shadowOf(call.actions[0].actionIntent).getSavedIntent());
        assertEquals(0, notifications.size());
        assertFalse(PushTestSupport.ringing());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CallPopActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("direct_call_ui", false));
    }

    @Test
    public void declineClearsAndStopsTheRingtoneOnly() {
        // Action 1 is decline: it clears and silences as accept does, but starts no activity.
        new ActivityOpener().onReceive(app, shadowOf(call.actions[1].actionIntent).getSavedIntent());
        assertEquals(0, notifications.size());
        assertFalse(PushTestSupport.ringing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void popupOpensTheRingingScreenInANewTask() {
        new ActivityOpener().onReceive(app, shadowOf(call.fullScreenIntent).getSavedIntent());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CallPopActivity.class.getName(), opened.getComponent().getClassName());
        assertFalse(opened.getBooleanExtra("direct_call_ui", false));
        assertTrue(opened.getStringExtra("video_data").contains("t1"));
        // A non-zero result after masking proves the clear-task flag is set, so the ringing screen
        // opens in a fresh task.
        assertNotEquals(0, opened.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void intentWithoutExtrasDoesNothing() {
        // With no extras there is no action to dispatch, so the call notification stays posted and
        // nothing opens.
        new ActivityOpener().onReceive(app, new Intent(app, ActivityOpener.class));
        assertEquals(1, notifications.size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
