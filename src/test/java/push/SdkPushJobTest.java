/*
 * Robolectric tests that push a data message tagged push_from=moengage through
 * FlutterFirebaseMessagingService, then check the posted notification, the tracked events, the
 * inbox entry, the scheduled alarms and what follows a click, a remind-later or a clear. Before
 * each test, start serves a 640 x 320 PNG from PushTestImages and sets a large icon and colour on
 * the shared notification settings; stop stops that server and unsets the colour. Every test goes
 * through receive, which requires exactly one posted notification. Follow-up steps are replayed by
 * taking the intent saved in a notification's or alarm's PendingIntent and handing it to the
 * activity, service or receiver it names.
 */
package push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import app.storage.FileManager;
import com.google.firebase.messaging.RemoteMessage;
import com.moe.pushlibrary.MoEHelper;
import com.moengage.pushbase.MoEPushReceiver;
import com.moengage.pushbase.activities.PushClickDialogTracker;
import com.moengage.pushbase.activities.PushTracker;
import com.moengage.pushbase.push.MoEPushWorker;
import com.sun.net.httpserver.HttpServer;
import dh.health.digital.hospital.MainActivity;
import dh.health.digital.hospital.push.FlutterFirebaseMessagingService;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import push.notification.MoEInboxHelper;

/** An SDK push reaching FlutterFirebaseMessagingService, then clicked, cleared, reminded. */
@RunWith(RobolectricTestRunner.class)
public class SdkPushJobTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private HttpServer server;

    /**
     * The one NotificationSettings held by the process-wide b_2.a() instance, so values set here
     * outlive a test unless stop resets them; setColor(-1) puts the colour back to its unset
     * value.
     */
    private final com.moengage.core.b_2.NotificationSettings settings = com.moengage.core.b_2.a().d.b();

    @Before public void start() throws Exception {
        server = PushTestImages.serve(640, 320);
        settings.setLargeIcon(android.R.drawable.sym_def_app_icon);
        settings.setColor(android.R.color.holo_red_dark);
    }

    @After public void stop() {
        server.stop(0);
        settings.setColor(-1);
    }

    /**
     * kv holds alternating keys and values, e.g. "gcm_title", "T"; an odd count makes kv[i + 1]
     * throw. The service is created and handed the message directly, and the single-notification
     * check fails if the push was dropped or posted twice.
     */
    private Notification receive(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("1@fcm.googleapis.com").addData("push_from", "moengage");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        Robolectric.setupService(FlutterFirebaseMessagingService.class).onMessageReceived(b.build());
        List<Notification> all = shadowOf(nm).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /**
     * MoEHelper.b keeps one instance per process, so the list can already hold events from other
     * tests; each call returns a snapshot copy.
     */
    private List<MoEHelper.TrackedEvent> events() { return MoEHelper.b(app).getTrackedEvents(); }

    @Test public void claimedPushIsPostedTrackedAndClicked() {
        int before = events().size();
        // The assertions below expect the campaign id to be recorded as c1, without its DTSDK9
        // suffix, and moe_auto_dismiss_time in seconds: 2000000000 s becomes an alarm at
        // 2000000000000 ms.
        Notification n = receive("gcm_title", "<b>Hi</b>", "gcm_alert", "Msg", "gcm_subtext", "Sum",
                "moe_enable_html", "true", "gcm_campaign_id", "c1DTSDK9", "gcm_tone", "ringtone",
                "gcm_image_url", PushTestImages.url(server, "/img.png"), "moe_auto_dismiss_time", "2000000000",
                "gcm_actions", "[{\"action_title\":\"Later\",\"action_id\":\"a1\",\"action_tag\":\"remindLater\"}]");
        assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Msg", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Sum", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("moe_rich_content", n.getChannelId());
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        // The 640 x 320 image is expected scaled to the display width with its 2:1 ratio kept, so
        // a width w gives a height of w / 2 (integer division).
        int width = app.getResources().getDisplayMetrics().widthPixels;
        assertEquals(width, picture.getWidth());
        assertEquals(width / 2, picture.getHeight());
        // start sets no small icon, so this is the settings' default drawable.
        assertEquals(settings.c(), n.getSmallIcon().getResId());
        assertNotNull(n.getLargeIcon());
        // The colour resource set in start must arrive resolved to its colour value.
        assertEquals(app.getColor(android.R.color.holo_red_dark), n.color);
        assertEquals(PushClickDialogTracker.class.getName(),
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getComponent().getClassName());
        Intent delete = shadowOf(n.deleteIntent).getSavedIntent();
        assertEquals(MoEPushWorker.class.getName(), delete.getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(2000000000000L, alarm.getTriggerAtMs());
        assertEquals(MoEPushReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The first event after the count taken before receiving is the received event.
        MoEHelper.TrackedEvent shown = events().get(before);
        assertEquals("NOTIFICATION_RECEIVED_MOE", shown.name);
        assertEquals("c1", shown.attributes.optString("gcm_campaign_id"));
        assertTrue(shown.nonInteractive);
        MoEInboxHelper inbox = MoEInboxHelper.Companion.getInstance(app, com.moengage.core.b_2.a());
        assertEquals("c1", inbox.fetchAllMessages().get(0).getCampaignId());
        assertFalse(inbox.fetchAllMessages().get(0).getClicked());

        // Creating PushTracker with the content intent replays a tap; the last tracked event then
        // must be the click, the inbox entry marked clicked, the notification gone and
        // MainActivity started.
        Robolectric.buildActivity(PushTracker.class, shadowOf(n.contentIntent).getSavedIntent()).create();
        MoEHelper.TrackedEvent clicked = events().get(events().size() - 1);
        assertEquals("NOTIFICATION_CLICKED_MOE", clicked.name);
        assertEquals("c1", clicked.attributes.optString("gcm_campaign_id"));
        assertTrue(inbox.fetchAllMessages().get(0).getClicked());
        assertEquals(0, shadowOf(nm).size());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void remindLaterPostsAgainOnRichChannel() {
        Notification n = receive("gcm_title", "T", "gcm_campaign_id", "c3", "gcm_tone", "ringtone",
                "moe_channel_id", "nope", "moe_auto_dismiss_time", "2000000000",
                "gcm_actions", "[{\"action_title\":\"Later\",\"action_tag\":\"remindLater\",\"remindAfterHours\":2}]");
        // The unknown channel id "nope" must fall back to moe_default_channel.
        assertEquals("moe_default_channel", n.getChannelId());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        // This consumes the auto-dismiss alarm so that the next call returns the reminder
        // scheduled by the action.
        alarms.getNextScheduledAlarm();
        Robolectric.buildActivity(PushClickDialogTracker.class, shadowOf(n.actions[0].actionIntent).getSavedIntent()).create();
        assertEquals(0, shadowOf(nm).size());
        ShadowAlarmManager.ScheduledAlarm remind = alarms.getNextScheduledAlarm();
        // remindAfterHours 2 means 2 × 3600000 = 7200000 ms from now, allowing 60 s for elapsed
        // time.
        assertEquals(2 * 3600_000L, remind.getTriggerAtMs() - System.currentTimeMillis(), 60_000);
        new MoEPushReceiver().onReceive(app, shadowOf(remind.operation).getSavedIntent());
        Notification again = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("moe_rich_content", again.getChannelId());
    }

    @Test public void autoDismissAndClearing() throws Exception {
        FileManager files = new FileManager(app);
        // The directory named after the campaign id must be removed once the notification's delete
        // intent has been handled.
        files.createDirectory("c4");
        Notification n = receive("gcm_title", "T", "gcm_campaign_id", "c4", "moe_auto_dismiss_time", "2000000000");
        // The only alarm scheduled here is the auto-dismiss one; delivering its intent must clear
        // the notification.
        Intent dismiss = shadowOf(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation).getSavedIntent();
        new MoEPushReceiver().onReceive(app, dismiss);
        assertEquals(0, shadowOf(nm).size());
        // The worker handles the delete intent on TaskExecutor, so drainTasks waits for it before
        // the directory is checked.
        Robolectric.buildService(MoEPushWorker.class, shadowOf(n.deleteIntent).getSavedIntent()).create().startCommand(0, 1);
        PushTestImages.drainTasks();
        assertFalse(files.doesDirectoryExist("c4"));
    }
}
