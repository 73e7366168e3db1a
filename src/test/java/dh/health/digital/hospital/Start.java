package dh.health.digital.hospital;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.moe.pushlibrary.MoEHelper;

import io.flutter.embedding.engine.dart.DartReply;
import io.flutter.embedding.engine.dart.DartScript;

import java.util.Iterator;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start command, not a test (surefire runs it only as -Dtest=Start): MainActivity in
 * Robolectric, and the Dart side played through the Flutter stand-in. -Dcalls: "CHANNEL METHOD
 * [JSON] [-> SCREEN]" separated by ';'. A screen that a call opens is opened and left as SCREEN
 * says: "back" (default) presses back, other text is posted by the page to appChannel.
 * -Daction, -Ddata: the launch intent's action and deep link. -Dprefs: a JSON object put into the
 * default preferences first (e.g. a pending call push).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The host's media player: every sound (ringtone, dial tone) plays.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        if (System.getProperty("prefs") != null) {
            JSONObject values = new JSONObject(System.getProperty("prefs"));
            SharedPreferences.Editor editor =
                    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = values.get(key);
                if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                else editor.putString(key, value.toString());
            }
            editor.apply();
        }
        Intent launch = new Intent(System.getProperty("action", Intent.ACTION_MAIN));
        if (System.getProperty("data") != null) launch.setData(Uri.parse(System.getProperty("data")));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("MainActivity started; told the engagement SDK: " + MoEHelper.b(main).getAppStatus());
        try {
            for (DartScript.Call call : DartScript.parse(System.getProperty("calls"))) {
                DartReply reply = main.getFlutterEngine().getDartExecutor()
                        .invokeFromDart(call.channel, call.method, call.arguments);
                idle();
                ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
                if (opened != null && !reply.isAnswered()) {
                    System.out.println(call + " opened " + opened.intent.getComponent().getShortClassName()
                            + " " + opened.intent.getExtras());
                    leave(main, opened.intent, call.screen == null ? "back" : call.screen);
                }
                System.out.println(call + " => " + reply);
            }
        } catch (IllegalArgumentException e) {
            System.out.println(e.getMessage());
        }
    }

    /** Opens the screen that a call started, leaves it as asked, hands its result back and ends it. */
    private static void leave(MainActivity main, Intent opened, String screen) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
            Activity activity = controller.get();
            idle();
            if (screen.equals("back")) {
                activity.onBackPressed();
            } else {
                Object page = shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("appChannel");
                page.getClass().getMethod("postMessage", String.class).invoke(page, screen);
            }
            idle();
            if (activity.isFinishing()) {
                shadowOf(main).receiveResult(opened, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                controller.pause().stop().destroy();
                idle();
            } else {
                System.out.println("  the screen stays open");
            }
        } catch (Throwable e) {
            System.out.println("  the screen failed: " + e);
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
