/*
 * Builds notifications through NotificationBuilder from Bundles that PayloadParser accepts, and
 * checks the rules each one follows. These rules cover channel and sound choice, HTML and summary
 * text, action buttons, big pictures, impression and click tracking, template attributes, refusal
 * of invalid payloads, and delete intents. push() makes each payload, builder() wraps it with
 * notification id 7, and build() turns the compat builder into a Notification.
 */
package push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.core.app.NotificationCompat;
import action.ActionData;
import analytics.PropertiesBuilder;
import com.moe.pushlibrary.MoEHelper;
import com.moengage.pushbase.activities.PushClickDialogTracker;
import com.moengage.pushbase.activities.PushTracker;
import com.sun.net.httpserver.HttpServer;
import java.util.Collections;
import java.util.List;
import model.TemplateMeta;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import parser.PayloadParser;
import push.notification.NotificationBuilder;
import push.notification.NotificationUtils;

/** The rules that building an SDK notification from a payload rests on. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // Robolectric's BitmapFactory throws for an unset (-1) icon, where Android gives null.
    @Before public void icon() { com.moengage.core.b_2.a().d.b().setLargeIcon(android.R.drawable.sym_def_app_icon); }

    /**
     * Every payload gets push_from "moengage"; other arguments come as key, value pairs, and an
     * odd count reads past the array's end.
     */
    private static Bundle push(String... kv) {
        Bundle b = new Bundle();
        b.putString("push_from", "moengage");
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return b;
    }

    private NotificationBuilder builder(Bundle b) {
        return new NotificationBuilder(app, new PayloadParser().parse(b), 7, new Intent());
    }

    /**
     * builder(b).build() gives a NotificationCompat.Builder, and its build() gives the platform
     * Notification.
     */
    private Notification build(Bundle b) { return builder(b).build().build(); }

    private static android.net.Uri sound(NotificationCompat.Builder b) {
        // The sound is read by reflection from the compat builder's private "mNotification" field,
        // so the check relies on that field's name.
        return ((Notification) org.robolectric.util.ReflectionHelpers.getField(b, "mNotification")).sound;
    }

    private List<MoEHelper.TrackedEvent> events() { return MoEHelper.b(app).getTrackedEvents(); }

    @Test public void channelChoice() {
        app.getSystemService(NotificationManager.class)
                .createNotificationChannel(new NotificationChannel("custom", "c", NotificationManager.IMPORTANCE_HIGH));
        assertEquals("custom", build(push("gcm_title", "T", "moe_channel_id", "custom")).getChannelId());
        // A channel id that was never created falls back to "moe_default_channel".
        assertEquals("moe_default_channel", build(push("gcm_title", "T", "moe_channel_id", "gone")).getChannelId());
        // From API 26 the channel plays the sound, so it is read from the compat builder.
        assertTrue(sound(builder(push("gcm_title", "T", "gcm_tone", "ringtone")).build())
                .toString().endsWith(app.getPackageName() + "/raw/ringtone"));
        Bundle again = push("gcm_title", "T", "moe_channel_id", "custom", "gcm_tone", "ringtone");
        // The re-notify flag sends the notification to "moe_rich_content" with no sound, even
        // though a custom channel and tone are set.
        again.putBoolean("moe_re_notify", true);
        NotificationCompat.Builder n = builder(again).build();
        assertEquals("moe_rich_content", n.build().getChannelId());
        assertNull(sound(n));
    }

    @Test public void htmlOnlyWhenAskedAndSummaryOnlyWhenPresent() {
        Notification plain = build(push("gcm_title", "<b>T</b>", "gcm_alert", "M"));
        // Without moe_template_html the tags stay as literal text.
        assertEquals("<b>T</b>", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("M", plain.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNull(plain.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        // A summary and a sub text appear only when gcm_subtext is given.
        assertNull(plain.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT));
        Notification html = build(push("gcm_title", "<b>T</b>", "gcm_alert", "M", "gcm_subtext", "<i>S</i>", "moe_template_html", "true"));
        // With moe_template_html "true", tags are stripped and the sub text also serves as the
        // summary.
        assertEquals("T", html.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("S", html.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("S", html.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
    }

    @Test public void actionsWithoutDataAreSkippedButKeepTheirIndex() {
        Notification n = build(push("gcm_title", "T", "gcm_actions", "[{\"action_title\":\"A\"},"
                + "{\"action_title\":\"B\",\"action_id\":\"b\",\"action_tag\":\"navigate\"},"
                + "{\"action_title\":\"C\",\"action_tag\":\"remindLater\"}]"));
        // Action "A" has no id or tag and is dropped, leaving 2 of the 3.
        assertEquals(2, n.actions.length);
        assertEquals("B", n.actions[0].title.toString());
        // B and C get request codes 1008 and 1009, one apart, which match their places in the list
        // rather than a count restarted after the skip.
        assertEquals(1008, shadowOf(n.actions[0].actionIntent).getRequestCode());
        Intent b = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(PushTracker.class.getName(), b.getComponent().getClassName());
        assertEquals("b", b.getStringExtra("moe_action_id"));
        Parcelable[] data = b.getParcelableArrayExtra("moe_action");
        assertEquals("navigate", ((ActionData) data[0]).actionType);
        // The remindLater action opens PushClickDialogTracker, while navigate goes to PushTracker.
        assertEquals(1009, shadowOf(n.actions[1].actionIntent).getRequestCode());
        assertEquals(PushClickDialogTracker.class.getName(),
                shadowOf(n.actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        // An actions value that is not JSON gives no action array at all.
        assertNull(build(push("gcm_title", "T", "gcm_actions", "not json")).actions);
    }

    @Test public void bigPictureOnlyFromAnImage() throws Exception {
        // The test serves 8x8 images over a local HTTP server; "/none.png" is expected to yield no
        // image.
        HttpServer server = PushTestImages.serve(8, 8);
        try {
            NotificationBuilder nb = builder(push("gcm_title", "T", "gcm_image_url", PushTestImages.url(server, "/none.png")));
            Notification n = nb.addBigPicture(nb.build()).build();
            // When no image loads, the big text style and the default channel stay.
            assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
            assertEquals("moe_default_channel", n.getChannelId());
            nb = builder(push("gcm_title", "T", "gcm_image_url", PushTestImages.url(server, "/img.png")));
            Bitmap square = nb.addBigPicture(nb.build()).build().extras.getParcelable(Notification.EXTRA_PICTURE);
            // An 8x8 square image keeps its width.
            assertEquals(8, square.getWidth()); // only wide images are scaled
        } finally {
            // A delay of 0 stops the server at once, even when an assert has failed.
            server.stop(0);
        }
    }

    @Test public void impressionAndClickTrimDtsdkAndNeedAnSdkPushWithCampaign() {
        int before = events().size();
        // An empty campaign id, or a payload without push_from, logs no event.
        NotificationUtils.logNotificationImpression(app, push("gcm_campaign_id", ""));
        Bundle other = push("gcm_campaign_id", "x");
        other.remove("push_from");
        NotificationUtils.logNotificationImpression(app, other);
        assertEquals(before, events().size());
        Bundle shown = push("gcm_campaign_id", "abcDTSDKx");
        NotificationUtils.logNotificationImpression(app, shown);
        // "DTSDK" and everything after it are cut from the campaign id, both in the bundle itself
        // and in the logged event: "abcDTSDKx" becomes "abc".
        assertEquals("abc", shown.getString("gcm_campaign_id"));
        assertEquals("abc", events().get(before).attributes.optString("gcm_campaign_id"));

        Intent click = new Intent().putExtras(push("gcm_campaign_id", "zzDTSDK1", "moe_action_id", "x",
                "moe_cid_attr", "{\"k\":\"v\"}", "from_appOpen", "TRUE"));
        NotificationUtils.logNotificationClick(app, click);
        MoEHelper.TrackedEvent e = events().get(before + 1);
        assertEquals("NOTIFICATION_CLICKED_MOE", e.name);
        // "zzDTSDK1" is trimmed the same way, to "zz".
        assertEquals("zz", e.attributes.optString("gcm_campaign_id"));
        assertEquals("x", e.attributes.optString("gcm_action_id"));
        // The JSON in moe_cid_attr is merged into the event attributes, and the extra is then
        // removed from the intent.
        assertEquals("v", e.attributes.optString("k"));
        // "TRUE" is read as boolean true.
        assertTrue(e.attributes.optBoolean("from_appOpen"));
        assertFalse(click.hasExtra("moe_cid_attr"));
    }

    @Test public void templateMetaAttributesLeaveOutUnsetIds() {
        Bundle b = new Bundle();
        // A widget id of -1 means unset, so no widget_id attribute is added.
        b.putParcelable("moe_template_meta", new TemplateMeta("tpl", 3, -1));
        PropertiesBuilder props = new PropertiesBuilder();
        NotificationUtils.addAttributes(b, props);
        assertEquals("tpl", props.getAttributes().optString("template_name"));
        assertEquals(3, props.getAttributes().optInt("card_id"));
        assertFalse(props.getAttributes().has("widget_id"));
    }

    @Test public void invalidPayloadsAreRefusedAndNotShown() {
        // A null bundle, a payload with only a sub text, and an empty bundle must each throw
        // IllegalArgumentException.
        for (Bundle bad : new Bundle[]{null, push("gcm_subtext", "only"), new Bundle()}) {
            try {
                new PayloadParser().parse(bad);
                fail("parsed " + bad);
            } catch (IllegalArgumentException expected) {
            }
        }
        kb.a_2.d.a().d(app, Collections.singletonMap("push_from", "moengage"));
        assertEquals(-1, kb.a_2.d.a().showNotification(app, new Bundle()));
        assertFalse(qc.a_2.d.a().f(Collections.singletonMap("title", "x")));
        // After the calls above, the notification manager must hold no posted notification.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    @Test public void eachNotificationKeepsItsOwnDeleteIntent() {
        Notification[] n = new Notification[2];
        for (int id = 0; id < 2; id++) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(app, "c");
            new NotificationBuilder(app, new PayloadParser().parse(push("gcm_title", "T", "gcm_campaign_id", "c" + id)), id, new Intent()).addClearAction(b);
            n[id] = b.build();
        }
        // The first notification is checked after the second is built, so a shared pending intent
        // with replaced extras would show "c1".
        assertEquals("c0", shadowOf(n[0].deleteIntent).getSavedIntent().getStringExtra("gcm_campaign_id"));
    }
}
