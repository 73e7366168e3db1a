/*
 * Starts MainActivity under Robolectric and plays the Dart side by invoking its method channels
 * through the Flutter engine's executor, then checks each DartReply. The call() helper packs
 * alternating keys and values into an argument map and idles the main looper, so work posted there
 * has run before the reply is read. Tests cover the install or update status reported to the
 * engagement SDK, one-shot answers for chat pushes and for pending calls kept in default
 * preferences, screens opened for result whose outcome becomes the reply, and saving or clearing
 * user info.
 */
package dh.health.digital.hospital;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.moe.pushlibrary.MoEHelper;

import dh.health.digital.hospital.common.CommonWebview;
import dh.health.digital.hospital.video.VideoCallActivity;
import io.flutter.embedding.engine.dart.DartReply;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static DartReply call(MainActivity main, String channel, String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments must alternate a String key and a value, and an odd count makes keyValues[i +
        // 1] run past the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        DartReply reply = main.getFlutterEngine().getDartExecutor().invokeFromDart(channel, method, args);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startTellsInstallThenNothingThenUpdate() {
        MoEHelper moe = MoEHelper.b(RuntimeEnvironment.getApplication());
        start(new Intent(Intent.ACTION_MAIN));
        // The first start on a fresh app reports INSTALL.
        assertEquals(hb.a_2.INSTALL, moe.getAppStatus());

        moe.j(null);
        start(new Intent(Intent.ACTION_MAIN));
        // A later start with the version unchanged leaves the status null.
        assertNull(moe.getAppStatus());

        // A logout (delete_info) must not make the next start look like an install.
        call(start(new Intent(Intent.ACTION_MAIN)), "dh.app/save_info", "delete_info");
        start(new Intent(Intent.ACTION_MAIN));
        assertNull(moe.getAppStatus());

        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // Raising the installed version code by one makes the next start report UPDATE.
        info.setLongVersionCode(info.getLongVersionCode() + 1);
        start(new Intent(Intent.ACTION_MAIN));
        assertEquals(hb.a_2.UPDATE, moe.getAppStatus());
    }

    @Test
    public void chatPushLaunchIsAnsweredOnce() {
        // A launch with the ChatActivity action and a chat deep link answers true only to the
        // first redirect_doctor_chat. A repeat call answers false, as does a plain launch.
        MainActivity main = start(new Intent("ChatActivity", Uri.parse("dhapp://chat/7")));
        assertEquals(true, call(main, "dh.app/doctor_chat_push", "redirect_doctor_chat").getValue());
        assertEquals(false, call(main, "dh.app/doctor_chat_push", "redirect_doctor_chat").getValue());
        assertEquals(false, call(start(new Intent(Intent.ACTION_MAIN)), "dh.app/doctor_chat_push",
                "redirect_doctor_chat").getValue());
    }

    @Test
    public void videoCallOpensTheCallAndAnswersOneOnOk() {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        // The JSON string under the video_call key is passed on as the video_call extra, and the
        // reply stays open until the call screen returns; RESULT_OK answers 1.
        DartReply reply = call(main, "dh.app/video_call", "video_call", "video_call", "{\"token\":\"t\"}");
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VideoCallActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("{\"token\":\"t\"}", opened.getStringExtra("video_call"));
        assertFalse(reply.isAnswered());
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK, new Intent());
        assertEquals(1, reply.getValue());

        // Without the argument nothing opens; a cancelled call is not answered.
        call(main, "dh.app/video_call", "video_call");
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        reply = call(main, "dh.app/video_call", "video_call", "video_call", "{}");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertFalse(reply.isAnswered());
        // An unknown method on the channel replies NOT_IMPLEMENTED.
        assertEquals(DartReply.Kind.NOT_IMPLEMENTED, call(main, "dh.app/video_call", "other").getKind());
    }

    @Test
    public void webviewCallAnswersWithThePageMessage() throws Exception {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        DartReply reply = call(main, "dh.app/webview_call", "webview_call", "url", "https://shop.example/cart",
                "title", "Cart", "appbar_visibility", false, "back_enabled", true);
        Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(CommonWebview.class.getName(), opened.getComponent().getClassName());
        // The opened intent is replayed into a real CommonWebview so that the page's message goes
        // through the screen's own result.
        CommonWebview web = Robolectric.buildActivity(CommonWebview.class, opened).setup().get();
        CommonWebviewTest.page(web).postMessage("order_done");
        assertTrue(web.isFinishing());
        shadowOf(main).receiveResult(opened, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        // A result with only a message answers with the message itself.
        assertEquals("order_done", reply.getValue());

        reply = call(main, "dh.app/webview_call", "webview_call", "url", "https://shop.example");
        opened = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(opened, Activity.RESULT_OK,
                new Intent().putExtra("message", "m").putExtra("payload", "p"));
        // A message with a payload answers with a JSON string holding both.
        assertEquals("{\"message\":\"m\",\"payload\":\"p\"}", reply.getValue());
        reply = call(main, "dh.app/webview_call", "webview_call", "url", "https://shop.example");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("message", "m").putExtra("payload", "{\"a\":\"b\\c\"}"));
        // A backslash in the payload survives a JSON round trip, so the payload must be escaped as
        // JSON and not pasted into the string.
        assertEquals("{\"a\":\"b\\c\"}", new JSONObject((String) reply.getValue()).getString("payload"));
        assertEquals(DartReply.Kind.NOT_IMPLEMENTED, call(main, "dh.app/webview_call", "x").getKind());
    }

    @Test
    public void sharedprefAnswersAPendingCallOnce() {
        // With isVideo set, the first sharedpref call returns video_data and the second returns an
        // empty string, so the flag is used up but the data stays, as a later call shows.
        prefs().edit().putBoolean("isVideo", true).putString("video_data", "{\"call\":1}").apply();
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        assertEquals("{\"call\":1}", call(main, "dh.app/sharedpref", "sharedpref").getValue());
        assertEquals("", call(main, "dh.app/sharedpref", "sharedpref").getValue());

        // A call that Flutter may not trigger is skipped once.
        prefs().edit().putBoolean("isVideo", true).putBoolean("should_trigger_from_flutter", false).apply();
        assertEquals("", call(main, "dh.app/sharedpref", "sharedpref").getValue());
        prefs().edit().putBoolean("isVideo", true).apply();
        assertEquals("{\"call\":1}", call(main, "dh.app/sharedpref", "sharedpref").getValue());

        // sharedpref_video_clear answers an empty string and sets video_data to an empty string.
        assertEquals("", call(main, "dh.app/sharedpref", "sharedpref_video_clear").getValue());
        assertEquals("", prefs().getString("video_data", null));
    }

    @Test
    public void saveInfoStoresAndDeleteInfoClears() {
        MainActivity main = start(new Intent(Intent.ACTION_MAIN));
        assertEquals(true, call(main, "dh.app/save_info", "save_info", "msisdn", "0123").getValue());
        assertEquals("0123", prefs().getString("msisdn", null));
        assertEquals(true, call(main, "dh.app/save_info", "delete_info").getValue());
        // delete_info empties all default preferences, not only msisdn.
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(DartReply.Kind.NOT_IMPLEMENTED, call(main, "dh.app/save_info", "other").getKind());
    }
}
