/*
 * Robolectric tests that drive CallPopActivity through the camera and microphone prompt, a refresh
 * and a hang-up, while a Peer from CallTestSupport exchanges signalling messages with the screen.
 * Each test seeds the stored call through open(), steps the ActivityController through its
 * lifecycle, and reads the hosted VideoCallFragment through call(). The Peer sits in
 * try-with-resources, and every test destroys its screen before the Peer closes.
 */
package dh.health.digital.hospital.video;

import static dh.health.digital.hospital.video.CallTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;

import dh.health.digital.hospital.R;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.VideoSource;

@RunWith(RobolectricTestRunner.class)
public class VideoCallFragmentTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own token, and the
     * Peer and the stored call JSON share it.
     */
    private final String token = newToken();

    @Test
    public void asksForCameraAndMicrophoneThenRunsTheCall() throws Exception {
        // The shadow media player needs info for each data source it is given; this provider
        // answers every source with a 1000 ms duration and a 0 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        try (Peer peer = new Peer(token)) {
            // A refusal shows the toast and starts nothing.
            ActivityController<CallPopActivity> controller = open(app);
            CallPopActivity activity = controller.get();
            answer(activity, PackageManager.PERMISSION_DENIED);
            assertEquals("Need permission for video call", ShadowToast.getTextOfLatestToast());
            // Waiting 500 ms and getting null shows that a refused screen never joined the call.
            assertNull(peer.next("peer_joined", 500));
            controller.pause().stop().destroy();

            // A second screen asks again, and the permission error view stays visible until the
            // answer comes in.
            controller = open(app);
            CallPopActivity second = controller.get();
            View error = second.findViewById(R.id.tvVideoPermissionError);
            assertEquals(View.VISIBLE, error.getVisibility());
            // The shadow application is granted both permissions first, so the system state
            // matches the GRANTED result passed in next.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            answer(second, PackageManager.PERMISSION_GRANTED);
            assertEquals(View.GONE, error.getVisibility());

            // The test expects "peer_joined" only after this pause and resume, following the
            // granted answer.
            controller.pause().resume();
            peer.expect("peer_joined");
            peer.offer(1);
            // After the peer's offer, the screen must reply over signalling with an SDP whose type
            // is "answer".
            assertEquals("answer", ((JSONObject) peer.expect("remote_sdp")).getString("type"));
            // The video layout becoming visible within 5 seconds is the sign that the remote
            // stream arrived.
            waitUntil("remote stream", 5000, () -> second.findViewById(R.id.layoutVideo).getVisibility() == View.VISIBLE);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void refreshRejoinsTheSameCallInTheSameScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        try (Peer peer = new Peer(token)) {
            ActivityController<CallPopActivity> controller = open(app);
            peer.expect("peer_joined");
            peer.offer(1);
            peer.expect("remote_sdp");
            // The first camera source is kept so the test can check, after the refresh, that it
            // stopped capturing.
            VideoSource first = call(controller).videoSource;
            controller.get().findViewById(R.id.btnRefresh).performClick();
            peer.expect("peer_joined");
            peer.offer(2);
            peer.expect("remote_sdp");
            // A refresh rejoins inside the same activity instead of finishing it.
            assertFalse(controller.get().isFinishing());
            assertFalse("the old camera still captures", first.isCapturing());
            // Exactly one connectivity receiver must remain, so the refresh may not leave a second
            // registration behind.
            assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
            // The stored call must still equal the JSON that open() wrote.
            assertEquals(callJson(token, URL),
                    PreferenceManager.getDefaultSharedPreferences(app).getString("video_data", ""));
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void pauseStopsTheSpeakerTimerAndHangUpEndsTheCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        AudioManager audio = app.getSystemService(AudioManager.class);
        try (Peer peer = new Peer(token)) {
            ActivityController<CallPopActivity> controller = open(app);
            peer.expect("peer_joined");
            controller.pause();
            // 3.5 s gives a delayed speaker switch time to fire if pause had left it scheduled.
            sleep(3500);
            assertFalse("the speaker timer still runs", audio.isSpeakerphoneOn());
            controller.resume();
            controller.get().findViewById(R.id.hangup).performClick();
            assertTrue(controller.get().isFinishing());
            // After hang-up, the fragment's camera source must no longer capture.
            assertFalse(call(controller).videoSource.isCapturing());
            controller.pause().stop().destroy();
        }
    }

    private static VideoCallFragment call(ActivityController<CallPopActivity> controller) {
        // The fragment is looked up by its container id and cast, and its videoSource field is
        // read directly.
        return (VideoCallFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.contentFragment);
    }

    private ActivityController<CallPopActivity> open(Application app) {
        // Ending a call clears the stored call, so each screen gets it anew.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("video_data", callJson(token, URL)).commit();
        // setup() runs create, start and resume before returning.
        ActivityController<CallPopActivity> controller = Robolectric.buildActivity(CallPopActivity.class,
                new Intent(app, CallPopActivity.class).putExtra("direct_call_ui", true)).setup();
        // The fragment's views may attach only after setup returns, so the helper polls for up to
        // 3 s before tests look up views.
        waitUntil("fragment", 3000, () -> controller.get().findViewById(R.id.tvVideoPermissionError) != null);
        return controller;
    }

    /** Answers the camera and microphone request as the system would. */
    private static void answer(CallPopActivity activity, int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The last request must include both the camera and the microphone, and it may include
        // more.
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(
                Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)));
        // The shadow's own request code is passed back so that the activity routes the result to
        // the request it made, with the same result for both entries.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{result, result});
    }
}
