/*
 * Tests the incoming-call screen: the ringing fragment it shows first, accept swapping in the
 * video call, decline and the 40-second timeout finishing it, back only silencing the ringtone,
 * and an unlock broadcast clearing the call notifications. Each test seeds the stored call data
 * that the screen reads and can simulate a ringing call with the ring helper. The main looper is
 * idled or advanced by hand so that posted and delayed work runs.
 */
package dh.health.digital.hospital.video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import dh.health.digital.hospital.R;
import dh.health.digital.hospital.push.MusicControl;
import dh.health.digital.hospital.push.PushTestSupport;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallPopActivityTest {
    private Application app;
    private SharedPreferences prefs;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        PushTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The screen reads the stored call data, so it must be in place before the activity is
        // built.
        prefs.edit().putString("video_data", PushTestSupport.CALL).commit();
        manager = app.getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
    }

    private ActivityController<CallPopActivity> open(boolean direct) {
        Intent intent = new Intent(app, CallPopActivity.class);
        // With direct set the screen skips ringing and goes to the video call.
        if (direct) intent.putExtra("direct_call_ui", true);
        ActivityController<CallPopActivity> screen = Robolectric.buildActivity(CallPopActivity.class, intent).setup();
        // Runs work that the activity posted during setup, such as the fragment transaction.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private static Fragment shown(CallPopActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private void ring() {
        // Mimics what the push path leaves behind: the call notification under id 100 and a
        // playing ringtone.
        manager.notify(100, new Notification());
        MusicControl.getInstance(app).playMusic(R.raw.ringtone);
    }

    @Test
    public void acceptSwapsInTheVideoCall() {
        CallPopActivity activity = open(false).get();
        Fragment ringing = shown(activity);
        assertTrue(ringing instanceof CallReceiveFragment);
        ring();
        ringing.requireView().findViewById(R.id.receive_call).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(100));
        assertFalse(PushTestSupport.ringing());
        assertTrue(shown(activity) instanceof VideoCallFragment);
        // 41 s is past the 40 s auto-close, so a finish here would mean the timer survived the
        // accept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41));
        assertFalse(activity.isFinishing()); // accept cancelled the 40 s auto-close
    }

    @Test
    public void declineEndsTheTask() {
        CallPopActivity activity = open(false).get();
        ring();
        shown(activity).requireView().findViewById(R.id.end_call).performClick();
        assertTrue(activity.isFinishing());
        assertNull(notifications.getNotification(100));
    }

    @Test
    public void unansweredFor40sEndsIt() {
        CallPopActivity activity = open(false).get();
        // 39 s plus the next 1 s gives exactly 40 s, pinning the timeout to that boundary.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backOnlyStopsTheRingtoneAndClosingLetsFlutterTriggerAgain() {
        ActivityController<CallPopActivity> screen = open(false);
        ring();
        // Back is handled without finishing the screen.
        screen.get().onBackPressed();
        assertFalse(screen.get().isFinishing());
        assertFalse(PushTestSupport.ringing());
        // Cleared by hand first, so the true value afterwards can only come from destroying the
        // screen.
        prefs.edit().putBoolean("should_trigger_from_flutter", false).commit();
        screen.pause().stop().destroy();
        assertTrue(prefs.getBoolean("should_trigger_from_flutter", false));
    }

    @Test
    public void directCallUiShowsTheVideoCallAtOnce() {
        assertTrue(shown(open(true).get()) instanceof VideoCallFragment);
    }

    @Test
    public void unlockingCancelsTheCallNotifications() {
        open(false);
        // The stored id tells the screen which extra notification belongs to the call.
        prefs.edit().putInt("notification_id", 7).commit();
        manager.notify(7, new Notification());
        ring();
        // The system sends ACTION_USER_PRESENT when the user unlocks the device.
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        // The stored id is reset to -1 after the notifications are cancelled.
        assertEquals(-1, prefs.getInt("notification_id", 0));
    }
}
