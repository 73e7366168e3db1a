/*
 * Helpers shared by the push and call-screen tests: canned call data, a reset of the ringtone
 * state, device state set through Robolectric shadows, a builder for video-call push messages, a
 * way to create the messaging service, and a probe that says whether the ringtone is playing. Call
 * reset before anything that plays sound, so each test gets a fresh player with a known media
 * length.
 */
package dh.health.digital.hospital.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.media.MediaPlayer;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Set-up shared by the push and call-screen tests. */
public final class PushTestSupport {
    /**
     * The call object the app is expected to store; its token "t1" is what the tests look for.
     */
    public static final String CALL = "{\"token\":\"t1\",\"url\":\"http://127.0.0.1:3000\",\"iceServers\":[]}";
    /**
     * The push payload wraps the call object under the videoCall key.
     */
    public static final String PAYLOAD = "{\"videoCall\":" + CALL + "}";

    public static void reset() {
        // Every shadow media source reports 600000 ms (ten minutes), so the ringtone never ends on
        // its own inside a test and only the app's timers stop it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Drops the MusicControl singleton held in the static field so the next getInstance builds
        // a new one.
        ReflectionHelpers.setStaticField(MusicControl.class, "sInstance", null);
    }

    /**
     * Sets what the app sees about its own process importance and the keyguard. Foreground maps to
     * IMPORTANCE_FOREGROUND and background to IMPORTANCE_CACHED.
     */
    public static void device(boolean foreground, boolean locked) {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.RunningAppProcessInfo info =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(info));
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(locked);
    }

    public static RemoteMessage call(String payload) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("123@fcm.googleapis.com")
                .addData("notificationType", "video_call");
        // A null payload leaves the key out, so the message carries the call type alone.
        if (payload != null) b.addData("payload", payload);
        return b.build();
    }

    public static FlutterFirebaseMessagingService service() {
        return Robolectric.setupService(FlutterFirebaseMessagingService.class);
    }

    /**
     * Reads the private player by reflection; it counts as ringing only if a player exists and is
     * playing.
     */
    public static boolean ringing() {
        MediaPlayer player = ReflectionHelpers.getField(
                MusicControl.getInstance(RuntimeEnvironment.getApplication()), "mMediaPlayer");
        return player != null && player.isPlaying();
    }
}
