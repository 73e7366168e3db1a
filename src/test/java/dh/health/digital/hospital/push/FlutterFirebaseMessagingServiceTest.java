/*
 * Sends push messages to the messaging service under Robolectric and checks what it does for each
 * device state. Ordinary pushes become a notification that opens the main activity. Video calls go
 * three ways: a heads-up notification in the foreground, a ringing notification with accept and
 * decline when the app is in the background, and a foreground service when the screen is locked.
 * Each path uses the shared preferences keys that the call screen reads later. The looper clock is
 * advanced by hand to reach the 40-second timeout, including when a second call restarts it.
 */
package dh.health.digital.hospital.push;

import static dh.health.digital.hospital.push.PushTestSupport.PAYLOAD;
import static dh.health.digital.hospital.push.PushTestSupport.call;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import dh.health.digital.hospital.ActivityOpener;
import dh.health.digital.hospital.MainActivity;
import dh.health.digital.hospital.video.CallPopActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlutterFirebaseMessagingServiceTest {
    /**
     * Read once when the test instance is built, before any test changes it, so that the method
     * after each test can put the real API level back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private Application app;
    private ShadowNotificationManager notifications;
    private SharedPreferences prefs;
    private FlutterFirebaseMessagingService service;

    @Before
    public void setUp() {
        PushTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf(app.getSystemService(NotificationManager.class));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        service = PushTestSupport.service();
    }

    @After
    public void restoreSdk() {
        // Without this the P override in the heads-up test would leak into every later test in the
        // same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing title into "null", so an assertion of "" proves the title
        // was set to an empty string.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void ordinaryPushPostsNotificationThatOpensMainActivity() {
        // A data-only push; the tests expect it under notification id 1, and the next push
        // replaces it under the same id.
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("title", "T").addData("body", "B").build());
        Notification n = notifications.getNotification(1);
        assertEquals("T", title(n));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // A notification block with only a body is posted under an empty title.
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("gcm.n.e", "1").addData("gcm.n.body", "Hi").build());
        n = notifications.getNotification(1);
        assertEquals("", title(n));
        assertEquals("Hi", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void callInForegroundIsHeadsUpWithoutActionsOrRingtone() throws Exception {
        // Foreground and unlocked, so the call should only be announced, not rung.
        PushTestSupport.device(true, false);
        service.onMessageReceived(call(PAYLOAD));
        // The service stores the inner call object, not the whole payload, so its token is "t1".
        assertEquals("t1", new JSONObject(prefs.getString("video_data", "")).getString("token"));
        assertTrue(prefs.getBoolean("should_trigger_from_flutter", false));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(Notification.CATEGORY_CALL, n.category);
        assertNull(n.actions);
        assertFalse(PushTestSupport.ringing());
    }

    @Test
    public void callInBackgroundHasAcceptAndDeclineAndRingsFor40s() {
        // Background and unlocked: the interactive ringing path.
        PushTestSupport.device(false, false);
        service.onMessageReceived(call(PAYLOAD));
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals(2, n.actions.length);
        // The two actions are told apart only by the call_response_action extra that the receiver
        // reads.
        assertEquals("call_receive_call", shadowOf(n.actions[0].actionIntent).getSavedIntent().getStringExtra("call_response_action"));
        assertEquals("call_cancel_call", shadowOf(n.actions[1].actionIntent).getSavedIntent().getStringExtra("call_response_action"));
        Intent popup = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals("call_activity_popup", popup.getStringExtra("call_response_action"));
        assertTrue(popup.getStringExtra("video_data").contains("t1"));
        assertTrue(PushTestSupport.ringing());

        // Moves the main looper clock 40 s so the delayed timeout runs; the ringtone stops and the
        // notification is withdrawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertFalse(PushTestSupport.ringing());
        assertEquals(0, notifications.size());
    }

    @Test
    public void callOnLockedScreenGoesThroughForegroundService() {
        // Locked screen: the call must go through a foreground service instead of a plain
        // notification.
        PushTestSupport.device(false, true);
        service.onMessageReceived(call(PAYLOAD));
        // The stored id lets a later unlock cancel this notification.
        assertNotEquals(-1, prefs.getInt("notification_id", -1));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundNotificationService.class.getName(), start.getComponent().getClassName());
        // The service starts with the stop flag cleared, so it does not shut itself down at once.
        assertFalse(prefs.getBoolean("stop_foreground_action", true));

        ServiceController<ForegroundNotificationService> fg =
                Robolectric.buildService(ForegroundNotificationService.class, start).create().startCommand(0, 1);
        // The tests expect the foreground notification under the fixed id 100.
        assertEquals(100, shadowOf(fg.get()).getLastForegroundNotificationId());
        Notification n = shadowOf(fg.get()).getLastForegroundNotification();
        Intent popup = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(ActivityOpener.class.getName(), popup.getComponent().getClassName());
        assertEquals("call_activity_popup", popup.getStringExtra("call_response_action"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        // After 40 s with no answer the service stops itself.
        assertTrue(shadowOf(fg.get()).isStoppedBySelf());
    }

    @Test
    public void foregroundServiceStopFlagStopsAtOnceAndIsReset() {
        // Setting the flag before the start command means the service must stop without ever going
        // foreground, and must clear the flag for the next call.
        prefs.edit().putBoolean("stop_foreground_action", true).commit();
        ServiceController<ForegroundNotificationService> fg = Robolectric.buildService(ForegroundNotificationService.class,
                new Intent().putExtra("remote_message", call("{}"))).create().startCommand(0, 1);
        assertTrue(shadowOf(fg.get()).isStoppedBySelf());
        assertNull(shadowOf(fg.get()).getLastForegroundNotification());
        assertFalse(prefs.getBoolean("stop_foreground_action", true));
    }

    /**
     * Worked timeline: call one starts ringing at 0 s, call two arrives at 20 s and replaces the
     * first player. At 50 s the second player must still ring, because its own 40 s run lasts
     * until 60 s and the first call's timer must not cut it short.
     */
    @Test
    public void secondCallRingsAloneForItsOwn40s() {
        PushTestSupport.device(false, false);
        service.onMessageReceived(call(PAYLOAD));
        MediaPlayer first = ReflectionHelpers.getField(MusicControl.getInstance(app), "mMediaPlayer");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        service.onMessageReceived(call(PAYLOAD));
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(first).getState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(PushTestSupport.ringing());
    }

    @Test
    public void secondCallOnLockedScreenKeepsTheServiceFor40s() {
        // Pre-clears the stop flag so the service runs normally.
        prefs.edit().putBoolean("stop_foreground_action", false).commit();
        ServiceController<ForegroundNotificationService> fg = Robolectric.buildService(ForegroundNotificationService.class,
                new Intent().putExtra("remote_message", call(PAYLOAD))).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // A second start at 20 s restarts the 40 s window: at 50 s the service is still running,
        // and at 60 s it has stopped.
        fg.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(shadowOf(fg.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(fg.get()).isStoppedBySelf());
    }

    @Test
    public void withoutHeadsUpAnAlarmReachesActivityOpener() {
        // Forces API 28; there the test expects no call notification, and instead an alarm whose
        // operation targets the receiver with open_activity set.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        PushTestSupport.device(false, false);
        service.onMessageReceived(call(PAYLOAD));
        assertEquals(0, notifications.size());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertTrue(alarm.getBooleanExtra("open_activity", false));

        // Delivering that alarm intent must open the call screen carrying the stored call data.
        new ActivityOpener().onReceive(app, alarm);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(CallPopActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("video_data").contains("t1"));
    }

    @Test
    public void badPayloadsAndOtherTypesShowNothing() {
        PushTestSupport.device(false, false);
        // A call payload without videoCall overwrites video_data with "" and posts nothing.
        service.onMessageReceived(call("{\"other\":1}"));
        assertEquals("", prefs.getString("video_data", null));
        // Text that is not JSON must not throw out of the handler.
        service.onMessageReceived(call("not json"));
        // An unrecognised notificationType is ignored even when it has a title and body.
        service.onMessageReceived(new RemoteMessage.Builder("s").addData("notificationType", "chat")
                .addData("title", "T").addData("body", "B").build());
        // None of the three messages may post a notification, start a service or schedule an
        // alarm.
        assertEquals(0, notifications.size());
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
    }
}
