/*
 * Runs the video call activity against the live signalling server, with a Peer acting as the
 * doctor. The connect helper starts the peer first, opens the screen with call JSON for the same
 * token, waits for the app to join and returns the app's answer to a version-1 offer. The tests
 * then cover ICE setup and candidate queueing, repeated offers, track toggles, short messages and
 * the reply dialog, hang-up from either side, network loss and return, pause and resume, and a
 * call JSON without a token. Waits idle the main looper because the app handles socket and WebRTC
 * callbacks through it.
 */
package dh.health.digital.hospital.video;

import static dh.health.digital.hospital.video.CallTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import dh.health.digital.hospital.R;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.VideoSource;

@RunWith(RobolectricTestRunner.class)
public class VideoCallActivityTest {
    private ActivityController<VideoCallActivity> controller;
    private VideoCallActivity activity;
    private Peer peer;
    /**
     * JUnit builds a new instance for each test, so each test gets its own token and call.
     */
    private final String token = newToken();

    @Before
    public void setUp() {
        // A 1000 ms media length, so any sound the call screen plays ends quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // Skips the teardown when a test has already destroyed the screen itself; the peer is
        // closed either way.
        if (controller != null && !activity.isDestroyed()) controller.pause().stop().destroy();
        if (peer != null) peer.close();
    }

    private void open(String json) {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), VideoCallActivity.class)
                .putExtra("video_call", json);
        controller = Robolectric.buildActivity(VideoCallActivity.class, intent).setup();
        activity = controller.get();
    }

    /** Opens the call, lets the peer offer, and returns the app's answer. */
    private JSONObject connect() throws Exception {
        // The peer joins first, so the app's own join is seen as peer_joined.
        peer = new Peer(token);
        open(callJson(token, URL));
        peer.expect("peer_joined");
        peer.offer(1);
        return (JSONObject) peer.expect("remote_sdp");
    }

    private boolean shown(int id) {
        // Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void callAnswersTheOfferShowsTheRemoteStreamAndTogglesTracks() throws Exception {
        JSONObject answer = connect();
        assertEquals("answer", answer.getString("type"));
        assertTrue(answer.getString("sdp").contains("m=video"));
        assertTrue(peer.expect("ice_candidate").toString().contains("candidate:"));
        waitUntil("remote stream", 5000, () -> shown(R.id.layoutVideo) && shown(R.id.layoutBottom) && !shown(R.id.layoutLoader));
        // ICE servers: one with URLs only, one with username and credential.
        assertEquals(2, activity.peerIceServers.size());
        // An entry without credentials gives an empty username, not null.
        assertEquals("", activity.peerIceServers.get(0).username);
        assertEquals("u", activity.peerIceServers.get(1).username);
        assertEquals("p", activity.peerIceServers.get(1).password);
        // Client info reached the server.
        waitUntil("client info", 5000, () -> callState().contains("device_info") && callState().contains("connection_type"));
        peer.candidate(0);
        waitUntil("ICE connected", 5000, () -> activity.localPeer.iceConnectionState() == PeerConnection.IceConnectionState.CONNECTED);

        activity.findViewById(R.id.btnToggleAudio).performClick();
        assertFalse(activity.localAudioTrack.enabled());
        assertEquals(R.drawable.ic_mic_off, shadowOf(activity.btnToggleAudio.getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.btnToggleVideo).performClick();
        // Two taps return video to enabled, with the camera icon shown again.
        activity.findViewById(R.id.btnToggleVideo).performClick();
        assertTrue(activity.localVideoTrack.enabled());
        assertEquals(R.drawable.ic_videocam, shadowOf(activity.btnToggleVideo.getDrawable()).getCreatedFromResId());
        // Refresh recreates the screen, which joins the call again.
        activity.findViewById(R.id.btnRefresh).performClick();
        peer.expect("peer_joined");
        // The left side is read before the assignment runs, so this compares the old activity with
        // the rebuilt one.
        assertNotSame(activity, activity = controller.get());
    }

    private String callState() {
        // Asks the server's HTTP endpoint for this call's state. The \A delimiter reads the whole
        // body, and any error gives "" so the waiting loop keeps polling.
        try (InputStream in = new URL(URL + "/calls/" + token).openStream()) {
            return new Scanner(in).useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }

    @Test
    public void candidatesBeforeThePeerAreQueuedAndRepeatedSdpIsDropped() throws Exception {
        peer = new Peer(token);
        open(callJson(token, URL));
        peer.expect("peer_joined");
        // The candidates arrive before any offer, so the app has to hold them.
        peer.candidate(0);
        peer.candidate(1);
        // 5.5 s is past the first 5 s replay of the queue, before the offer exists.
        CallTestSupport.sleep(5500);
        peer.offer(1);
        peer.expect("remote_sdp");
        // The queue is replayed every 5 s; the peer came after the first replay, and both
        // candidates must still reach it.
        int[] remote = {0};
        waitUntil("queued candidates applied", 9000, () -> {
            // -1 marks that no stats report has come back yet, since getStats answers on another
            // thread.
            remote[0] = -1;
            activity.localPeer.getStats(report -> {
                int n = 0;
                // Counts remote-candidate entries in the report; both queued candidates must
                // appear, giving 2.
                for (RTCStats s : report.getStatsMap().values()) if (s.getType().equals("remote-candidate")) n++;
                remote[0] = n;
            });
            CallTestSupport.sleep(50);
            return remote[0] == 2;
        });
        // Same session and version 1 again: the app must not answer within 1.5 s. A version-2
        // offer must be answered.
        peer.offer(1);
        assertNull("a repeated offer is answered again", peer.next("remote_sdp", 1500));
        peer.offer(2);
        assertEquals("answer", ((JSONObject) peer.expect("remote_sdp")).getString("type"));
    }

    @Test
    public void shortMessageShowsAlertThenReplyDialogThatSendsTrimmedText() throws Exception {
        connect();
        // The doctor's message opens an alert first; its positive button leads on to the reply
        // dialog.
        peer.socket.emit("short_message", "Take the pills");
        waitUntil("alert", 5000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("reply dialog", 3000, () -> replyDialog() != null);
        Dialog dialog = replyDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.txtViewDoctorMessage)).getText().toString().contains("Take the pills"));
        ((EditText) dialog.findViewById(R.id.editMessage)).setText("   ");
        dialog.findViewById(R.id.btnSendMessage).performClick();
        assertNull(peer.next("short_message", 700));
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.editMessage)).setText("  Thank you  ");
        dialog.findViewById(R.id.btnSendMessage).performClick();
        // Surrounding spaces are trimmed before the reply is emitted.
        assertEquals("Thank you", peer.expect("short_message"));
        waitUntil("reply dialog closed", 3000, () -> replyDialog() == null);
        // The message button opens an empty reply dialog; Cancel closes it.
        activity.findViewById(R.id.btnSendMessage).performClick();
        waitUntil("reply dialog", 3000, () -> replyDialog() != null);
        replyDialog().findViewById(R.id.btnCancel).performClick();
        waitUntil("reply dialog closed", 3000, () -> replyDialog() == null);
        // Back ends the call with RESULT_OK.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private Dialog replyDialog() {
        // Finds a reply dialog only through an added ShortMessageFragment that still holds a
        // dialog, so a closed dialog reads as null.
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ShortMessageFragment && f.isAdded() && ((ShortMessageFragment) f).getDialog() != null) {
                return ((ShortMessageFragment) f).getDialog();
            }
        }
        return null;
    }

    @Test
    public void peerHangUpEndsTheCallWithResultOk() throws Exception {
        connect();
        peer.socket.emit("ended", true);
        waitUntil("hang-up", 8000, () -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void hangUpButtonEndsTheCallWithResultOk() throws Exception {
        connect();
        activity.findViewById(R.id.hangup).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void networkLossClosesThePeerAndItsReturnStartsAgain() throws Exception {
        // The mode before the call; it must be restored once the peer is closed.
        AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        int before = audio.getMode();
        connect();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        VideoSource first = activity.videoSource;
        setNetwork(false);
        // Going offline drops the peer connection at once and gives back the audio mode.
        assertNull(activity.localPeer);
        assertEquals(before, audio.getMode());
        setNetwork(true);
        // After the network returns, a version-2 offer must get a new answer and a new peer.
        peer.offer(2);
        assertEquals("answer", ((JSONObject) peer.expect("remote_sdp")).getString("type"));
        assertNotNull(activity.localPeer);
        // The video source from before the loss must no longer capture.
        assertFalse("the old camera still captures", first.isCapturing());
        int dialogs = ShadowDialog.getShownDialogs().size();
        peer.socket.emit("short_message", "hi");
        waitUntil("alert", 5000, () -> ShadowDialog.getShownDialogs().size() > dialogs);
        // The short pause and extra idle give a second alert time to show, so exactly one more
        // dialog proves there is one listener per message.
        CallTestSupport.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("one alert per message", dialogs + 1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void pauseReleasesTheCameraResumeRestoresCallAudioAndTheEndStopsTheSpeakerTimer() throws Exception {
        AudioManager audio = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        connect();
        VideoSource first = activity.videoSource;
        // A pause and resume must swap in a new capturing source and keep the call audio mode.
        controller.pause().resume();
        assertFalse("the old camera still captures", first.isCapturing());
        assertTrue(activity.videoSource.isCapturing());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        controller.pause().stop().destroy();
        // 3.5 s of real time gives a delayed speaker timer the chance to run; the speaker must
        // stay off after the screen is gone.
        CallTestSupport.sleep(3500);
        assertFalse("the speaker timer still runs", audio.isSpeakerphoneOn());
    }

    private void setNetwork(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a Wi-Fi network, connected or disconnected, then sends the connectivity
        // broadcast and idles so the activity handles it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void callJsonWithoutTokenNeverConnects() throws Exception {
        // Port 0 picks a free port; a 1500 ms accept timeout means no connection attempt came,
        // which is the pass.
        try (ServerSocket server = new ServerSocket(0)) {
            server.setSoTimeout(1500);
            open(callJson(null, "http://127.0.0.1:" + server.getLocalPort()));
            try {
                server.accept().close();
                fail("connected without a token");
            } catch (SocketTimeoutException expected) {
            }
        }
        assertTrue(shown(R.id.layoutLoader));
        // With no token the call never starts: the loader stays up and no ICE servers are parsed.
        assertTrue(activity.peerIceServers.isEmpty());
    }

    @Test
    public void replyDialogStillSendsAfterTheScreenIsRecreated() throws Exception {
        connect();
        activity.findViewById(R.id.btnSendMessage).performClick();
        waitUntil("reply dialog", 3000, () -> replyDialog() != null);
        // Recreating the activity must bring back the reply dialog, and the new instance must
        // still be able to send.
        controller.recreate();
        activity = controller.get();
        waitUntil("reply dialog", 3000, () -> replyDialog() != null);
        ((EditText) replyDialog().findViewById(R.id.editMessage)).setText("Hello");
        replyDialog().findViewById(R.id.btnSendMessage).performClick();
        assertEquals("Hello", peer.expect("short_message"));
    }
}
