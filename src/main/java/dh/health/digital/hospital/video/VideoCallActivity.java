/*
 * Runs one side of a WebRTC video call. It reads a VideoCall from the launching intent, joins the
 * signalling server with that call's token, builds the local camera and microphone tracks, and
 * exchanges SDP offers, answers and ICE candidates through the SignallingClient singleton.
 * onResume calls start (audio, factory and capture, initiate, startServer, refresh loop). After
 * that, signalling callbacks drive the peer connection, gated by this class's videoGoingOn,
 * remoteVideoGoingOn and isInitiated flags and by SignallingClient's isStarted, isInitiator and
 * isChannelReady. onPause tears everything down and the next onResume builds it again. A 15 s loop
 * recreates the activity when a call was set up but no remote media arrived, and a network
 * receiver restarts or drops the call as connectivity changes.
 */
package dh.health.digital.hospital.video;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import dh.health.digital.hospital.R;
import dh.health.digital.hospital.common.Connectivity;
import dh.health.digital.hospital.common.NetworkBroadcastReceiver;
import dh.health.digital.hospital.common.NetworkManagerUtils;
import dh.health.digital.hospital.common.constant.KEnum;
import dh.health.digital.hospital.push.MusicControl;
import dh.health.digital.hospital.video.model.IceServer;
import dh.health.digital.hospital.video.model.VideoCall;
import dh.health.digital.hospital.video.webrtc.CustomPeerConnectionObserver;
import dh.health.digital.hospital.video.webrtc.CustomSdpObserver;
import dh.health.digital.hospital.video.webrtc.SignallingClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.HardwareVideoEncoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import com.google.gson.Gson;

/**
 * Serves as the SignalingInterface the SignallingClient calls back into, as the VideoSendMessage
 * that replies are sent through, and as the click listener for every button bound in initViews.
 */
public class VideoCallActivity extends AppCompatActivity implements SignallingClient.SignalingInterface, VideoSendMessage, View.OnClickListener {

    private static final String FORMAT = "%02d:%02d";
    private static final String TAG = "VideoWebRtcActivityTAG";
    ImageButton btnGoBack;
    Button btnRefresh;
    CoordinatorLayout content;
    CoordinatorLayout layoutVideo;
    LinearLayout layoutLoader;
    LinearLayout layoutBottom;
    ImageButton btnToggleVideo;
    ImageButton btnToggleAudio;
    ImageButton btnSendMessage;
    TextView txtViewTimer;
    ImageButton hangup;
    /**
     * Holds remote candidates that arrived while localPeer was still null; tasks queued by
     * queueIceCandidates replay and clear them once the peer exists.
     */
    List<IceCandidate> iceCandidates = new ArrayList<>();
    /**
     * Filled once from videoCall in initiate; later starts reuse the list because initiate only
     * rebuilds it while it is empty.
     */
    List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
    /**
     * Set true once an offer has been answered or an answer applied. It picks the call or loader
     * layout in updateVideoViews and arms attemptToRefresh.
     */
    Boolean videoGoingOn = false;
    /**
     * One timer for the whole activity; every queueIceCandidates call adds a task to it, and
     * onDestroy cancels it.
     */
    Timer timerIceCandidates = new Timer();
    Timer speakerTimer;
    private VideoCall videoCall;
    SurfaceViewRenderer localVideoView;
    SurfaceViewRenderer remoteVideoView;
    EglBase rootEglBase;
    PeerConnection localPeer;
    VideoTrack localVideoTrack;
    AudioTrack localAudioTrack;
    AudioSource audioSource;
    VideoSource videoSource;
    MediaStream localStream;
    PeerConnectionFactory peerConnectionFactory;
    VideoCapturer videoCapturer;
    SurfaceTextureHelper surfaceTextureHelper;
    List<IceServer> iceServers;
    MediaConstraints audioConstraints;
    MediaConstraints videoConstraints;
    MediaConstraints sdpConstraints;
    String token;
    boolean gotUserMedia;
    /**
     * Set true when a remote stream is shown, and reset on ICE CLOSED or FAILED, so the refresh
     * loop can tell a call that was set up but carries no media.
     */
    private boolean remoteVideoGoingOn = false;
    private AudioManager audioManager;
    /**
     * These hold the audio mode and speaker state that were in effect before the call. setAudio
     * records them the first time it runs, and tearDown and the offline branch of the network
     * receiver restore them.
     */
    int oldAudioMode;
    Boolean oldSpeakerMode;
    /**
     * Guards initiate against a second join while one is in progress, and stops the network
     * receiver from starting again; tearDown, hangup, onDestroy and going offline clear it.
     */
    private boolean isInitiated = false;
    private BroadcastReceiver networkBroadCastReceiver = null;
    Gson gson;
    /**
     * Built on the main thread with that thread's looper, so the refresh runnable runs on the UI
     * thread.
     */
    Handler handler = new Handler();
    Runnable runnable;
    /**
     * Interval in milliseconds between refresh checks, and the delay before the first one.
     */
    int delay = 15000;

    /**
     * Bundles both local tracks into one stream on the peer. It needs the tracks from
     * initPeerConnection and localPeer from createPeerConnection, and it runs before any offer or
     * answer is created, so the SDP includes these tracks.
     */
    private void addStreamToLocalPeer() {
        localStream = peerConnectionFactory.createLocalMediaStream("102");
        localStream.addTrack(localAudioTrack);
        localStream.addTrack(localVideoTrack);
        localPeer.addStream(localStream);
    }

    /**
     * Called every 15 s by startHandler. It recreates the activity only when the SDP exchange
     * completed but no remote stream is showing, or ICE later closed or failed. While paused,
     * tearDown has set videoGoingOn false, so it does nothing.
     */
    private void attemptToRefresh() {
        if (videoGoingOn && !remoteVideoGoingOn) {
            // Reported before recreate(), which pauses this instance, and tearDown then
            // disconnects the signalling client.
            SignallingClient.getInstance().emitRTCState("reconnection_attempt");
            recreate();
        }
    }

    /**
     * Upper-cases only the first character and leaves the rest as given; null or empty input
     * yields "". Example: "maker M1" becomes "Maker M1".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Blanks the VideoData preference entry instead of removing the key; apply() writes it
     * asynchronously.
     */
    private void clearVideoData() {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        prefsEditor.putString(KEnum.NotificationKey.VideoData.getValue(), "");
        prefsEditor.apply();
    }

    /**
     * Returns null when no camera can be opened; initPeerConnection then builds a video source
     * with nothing capturing into it.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            // First pass: the first front-facing device whose capturer can be created wins, so a
            // preview shows the user.
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            // Second pass: any other camera, tried only after every front camera failed or none
            // exists.
            if (!enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Uses the ICE servers that initiate built. onTryToStart calls it once per start, after
     * isChannelReady is true and the local tracks exist.
     */
    private void createPeerConnection() {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(peerIceServers);
        localPeer = peerConnectionFactory.createPeerConnection(
                rtcConfig, new CustomPeerConnectionObserver("localPeerCreation") {
                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        super.onAddStream(mediaStream);
                        gotRemoteStream(mediaStream);
                    }

                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        super.onIceCandidate(iceCandidate);
                        onIceCandidateReceived(iceCandidate);
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                        super.onIceConnectionChange(iceConnectionState);
                        // CLOSED and FAILED both clear remoteVideoGoingOn; if videoGoingOn is
                        // still true, the next refresh check recreates the activity.
                        if (iceConnectionState != null) {
                            if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
                                remoteVideoGoingOn = false;
                            }

                            if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
                                remoteVideoGoingOn = false;
                            }
                        }
                    }
                });
        // The stream is attached right after creation, so a following doCall or doAnswer already
        // describes the local tracks.
        addStreamToLocalPeer();
    }

    /**
     * Runs from onPause. It closes the peer, drops the signalling connection, stops the speaker
     * timer, restores the audio settings recorded by setAudio and frees the capturer and factory.
     * Clearing both flags lets the next start run initiate's join path again.
     */
    private void tearDown() {
        if (localPeer != null) {
            localPeer.close();
            localPeer = null;
        }
        SignallingClient.getInstance().disconnect();
        if (speakerTimer != null)
            speakerTimer.cancel();
        if (audioManager != null) {
            // oldSpeakerMode is set in the same step that first assigns audioManager, so it is not
            // null here.
            audioManager.setSpeakerphoneOn(oldSpeakerMode);
            audioManager.setMode(oldAudioMode);
        }
        releaseCapturer();
        isInitiated = false;
        videoGoingOn = false;
    }

    /**
     * Stops the camera and frees the texture helper and factory that initPeerConnection made;
     * the next start() makes new ones.
     */
    private void releaseCapturer() {
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
    }

    /**
     * Used by the callee after the remote offer is set. The answer is made with empty constraints,
     * set as the local description, and sent as "answer_sdp".
     */
    private void doAnswer() {
        localPeer.createAnswer(new CustomSdpObserver("localCreateAns") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                localPeer.setLocalDescription(new CustomSdpObserver("localSetLocal"), sessionDescription);
                SignallingClient.getInstance().emitMessage("answer_sdp", sessionDescription);
            }
        }, new MediaConstraints());
    }

    /**
     * Runs only for the initiator, from onTryToStart. The offer asks to receive both audio and
     * video, is set locally and sent as "offer_sdp"; the reply comes back through
     * onAnswerReceived.
     */
    private void doCall() {
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(
                new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        localPeer.createOffer(new CustomSdpObserver("localCreateOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                localPeer.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                SignallingClient.getInstance().emitMessage("offer_sdp", sessionDescription);
            }
        }, sdpConstraints);
    }

    /**
     * Turns /proc/cpuinfo into a map. Example: "model name\t: ARMv7 Processor" gives key
     * "model_name", renamed to "cpu_model", with value "ARMv7 Processor". Keys that repeat per
     * core keep the last core's value.
     */
    public static Map<String, String> getCPUInfo() throws IOException {
        BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"));
        Map<String, String> cpuInfos = new HashMap<>();

        String line;
        while ((line = br.readLine()) != null) {
            // A line with no colon, or "key:" with nothing after it, splits into one piece and is
            // skipped. With "a: b:c" only " b" is kept, because data[1] stops at the second colon.
            String[] data = line.split(":");

            if (data.length > 1) {
                String key = data[0].trim().replace(" ", "_");
                if (key.equals("model_name")) key = "cpu_model";

                cpuInfos.put(key, data[1].trim());
            }
        }

        br.close();
        return cpuInfos;
    }

    /**
     * The peer connection observer calls this from a WebRTC thread, so all view work is posted to
     * the UI thread. Only the first video track is rendered.
     */
    private void gotRemoteStream(MediaStream stream) {

        final VideoTrack videoTrack = stream.videoTracks.get(0);
        SignallingClient.getInstance().emitRTCState("got_remote_stream");
        // Failures while attaching the sink are swallowed, and remoteVideoGoingOn was already set
        // before them.
        runOnUiThread(() -> {
            try {
                remoteVideoGoingOn = true;
                remoteVideoView.setVisibility(View.VISIBLE);
                updateVideoViews();
                videoTrack.addSink(remoteVideoView);
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so it reacts to connectivity changes
     * for the activity's whole life, paused or not.
     */
    private void handleBroadcastReceiver() {
        networkBroadCastReceiver = new NetworkBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // Restarts only when the device is online, no join is in progress, and
                // isApplicationForeground says the screen is unlocked and this process is in the
                // foreground.
                if (Connectivity.Companion.getInstance(VideoCallActivity.this).isOnline() && !isInitiated && isApplicationForeground(context)) {
                    start();
                }
                // Going offline closes the peer and restores audio, but keeps the capturer and
                // factory; the next start's releaseCapturer frees them.
                if (!Connectivity.Companion.getInstance(VideoCallActivity.this).isOnline()) {
                    if (localPeer != null) {
                        localPeer.close();
                        localPeer = null;
                    }
                    if (audioManager != null) {
                        audioManager.setSpeakerphoneOn(oldSpeakerMode);
                        audioManager.setMode(oldAudioMode);
                    }
                    isInitiated = false;
                    videoGoingOn = false;
                }
            }
        };
        registerReceiver(networkBroadCastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Ends the call from the hangup button or a remote hang-up. With a live peer on a started
     * session it disposes the local tracks and finishes with RESULT_OK; otherwise it releases what
     * it can and leaves through onBackPressed, which also sets RESULT_OK. Both paths set
     * MODE_NORMAL and not the saved mode.
     */
    private void hangup() {
        if (localPeer != null && SignallingClient.getInstance().isStarted) {
            videoGoingOn = false;
            isInitiated = false;
            // localStream stays null until createPeerConnection has run, so these blocks swallow
            // whatever the releases throw and the rest of the exit still runs.
            try {
                localPeer.close();
                localPeer = null;
                clearVideoData();
                List<VideoTrack> videoTracks = localStream.videoTracks;
                List<AudioTrack> audioTracks = localStream.audioTracks;
                for (VideoTrack track : videoTracks)
                    track.dispose();
                for (AudioTrack track : audioTracks)
                    track.dispose();
            } catch (Exception ignored) {
            }
            try {
                remoteVideoView.release();
                localVideoView.release();
                localStream.dispose();
            } catch (Exception ignored) {
            }
            if (audioManager != null)
                audioManager.setMode(AudioManager.MODE_NORMAL);
            SignallingClient.getInstance().disconnect();
            setResult(RESULT_OK, new Intent());
            finish();
        } else {
            // No peer, or a session that never reached isStarted: there are no tracks to dispose,
            // but the renderers and the signalling connection are still released.
            isInitiated = false;
            videoGoingOn = false;
            try {
                clearVideoData();
            } catch (Exception ignored) {
            }
            try {
                remoteVideoView.release();
                localVideoView.release();
                localStream.dispose();
            } catch (Exception ignored) {
            }
            if (audioManager != null)
                audioManager.setMode(AudioManager.MODE_NORMAL);
            SignallingClient.getInstance().disconnect();
            onBackPressed();

        }
    }

    /**
     * Must run before start, which it does because onCreate precedes onResume. It creates the
     * EglBase that both renderers and initPeerConnection's codec factories and texture helper
     * share.
     */
    private void initViews() {
        btnGoBack = findViewById(R.id.btnGoBack);
        btnRefresh = findViewById(R.id.btnRefresh);
        content = findViewById(R.id.content);
        layoutVideo = findViewById(R.id.layoutVideo);
        layoutLoader = findViewById(R.id.layoutLoader);
        layoutBottom = findViewById(R.id.layoutBottom);
        btnToggleVideo = findViewById(R.id.btnToggleVideo);
        btnToggleAudio = findViewById(R.id.btnToggleAudio);
        btnSendMessage = findViewById(R.id.btnSendMessage);
        txtViewTimer = findViewById(R.id.txtViewTimer);
        hangup = findViewById(R.id.hangup);
        //Local Video View
        localVideoView = findViewById(R.id.local_gl_surface_view);
        //Remote Video View
        remoteVideoView = findViewById(R.id.remote_gl_surface_view);

        hangup.setOnClickListener(this);
        btnToggleVideo.setOnClickListener(this);
        btnToggleAudio.setOnClickListener(this);
        btnSendMessage.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        btnGoBack.setOnClickListener(this);
        // A single EGL context is created here and lives for the activity; releaseCapturer never
        // disposes it.
        rootEglBase = EglBase.create();
        localVideoView.init(rootEglBase.getEglBaseContext(), null);
        remoteVideoView.init(rootEglBase.getEglBaseContext(), null);

        localVideoView.setZOrderMediaOverlay(true);
        remoteVideoView.setZOrderMediaOverlay(true);

        // Above Android M the local renderer's surface is placed on top, so it draws over the
        // remote surface.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
            localVideoView.setZOrderOnTop(true);
    }

    /**
     * Shows the loader and dial tone first. If the device is offline or a join is already in
     * progress, it drops the signalling connection and stays in that state. Otherwise it resets
     * isStarted, marks the join in progress, builds the ICE server list if needed and connects
     * through startServer.
     */
    private void initiate() {

        videoGoingOn = false;
        updateVideoViews();
        // Reached with isInitiated true when the network receiver and onResume both start; the
        // second call just disconnects and keeps the loader.
        if (!Connectivity.Companion.getInstance(this).isOnline() || isInitiated) {
            SignallingClient.getInstance().disconnect();
            videoGoingOn = false;
            updateVideoViews();
        } else {
            if (videoGoingOn)
                return;
            SignallingClient.getInstance().isStarted = false;
            isInitiated = true;
            // ICE servers are built only while the list is empty; a null token stops here before
            // any server is built or contacted.
            if (token == null || peerIceServers.size() <= 0) {
                if (token == null)
                    return;
                iceServers = videoCall.getIceServers();
                PeerConnection.IceServer peerIceServer;
                for (IceServer iceServer : iceServers) {
                    PeerConnection.IceServer.Builder peerIceServerBuilder;
                    // A server with a null credential gets only its URLs; otherwise the username
                    // and credential are attached as the password.
                    if (iceServer.getCredential() == null)
                        peerIceServerBuilder = PeerConnection.IceServer.builder(iceServer.getUrls());
                    else
                        peerIceServerBuilder = PeerConnection.IceServer.builder(iceServer.getUrls()).setUsername(iceServer.getUsername()).setPassword(iceServer.getCredential());
                    peerIceServer = peerIceServerBuilder.createIceServer();
                    peerIceServers.add(peerIceServer);
                }
            }
            startServer(token);
        }
    }

    /**
     * True only when the keyguard is not locked and this process reports importance exactly
     * IMPORTANCE_FOREGROUND. A missing process list or any other level counts as background.
     */
    private static boolean isApplicationForeground(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A locked screen counts as background, so connectivity changes while locked never restart
        // the call.
        if (keyguardManager.isKeyguardLocked()) {
            return false;
        }
        int myPid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == myPid) return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * Sent from connected() once the signalling link is up. Package lookup failures and cpuinfo
     * read errors only omit their fields, and the message is still emitted.
     */
    private void sendClientUsingInfo() {
        JSONObject clientUseInfo = new JSONObject();
        try {
            clientUseInfo.put("ua", "app");
            clientUseInfo.put("type", "app");
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
                clientUseInfo.put("app_version_code", pInfo.versionCode);
                clientUseInfo.put("app_version_name", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException pne) {
            }
            clientUseInfo.put("device_info", getDeviceName());
            try {
                Map<String, String> cpuInfo = getCPUInfo();
                clientUseInfo.put("cpu_info", cpuInfo);
            } catch (IOException ioe) {
            }
        } catch (JSONException jsonException) {
            // On a JSONException the partial object is sent at once and the connection fields are
            // skipped.
            SignallingClient.getInstance().emitClientUsing(clientUseInfo);
            return;
        }
        // The connection fields sit in their own try, so a failure there still leaves the emit
        // below to run.
        try {
            clientUseInfo.put("connection_type", NetworkManagerUtils.getNetworkClass(this));
            clientUseInfo.put("connection_speed", NetworkManagerUtils.getConnectionSpeed(this));
        } catch (Exception ignored) {
        }
        SignallingClient.getInstance().emitClientUsing(clientUseInfo);
    }

    /**
     * Turns the speaker off while a wired headset is plugged in and on otherwise. The 3 s timer
     * re-applies this, so plugging or unplugging mid-call takes effect within about 3 s.
     */
    private void setSpeakerMode() {
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
        }
    }

    /**
     * Opens the reply sheet with the received text, or "" from the send button, and passes this
     * activity, which implements VideoSendMessage.
     */
    private void showShortMessageReplier(String message) {
        ShortMessageFragment.Companion.newInstance(message, this).show(getSupportFragmentManager(), "");
    }

    /**
     * Asks first, then opens the reply sheet with the received message only if the user taps View.
     */
    private void showShortMessager(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.video_message_doctor_sent_message));
        builder.setCancelable(true);
        builder.setPositiveButton(getString(R.string.video_view), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showShortMessageReplier(msg);
                dialog.cancel();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Without a VideoCall from the intent nothing starts. The order matters: audio routing, then
     * local media and factory, then the signalling join, then the refresh loop. Called from
     * onResume and from the network receiver.
     */
    private void start() {
        if (videoCall == null)
            return;
        setAudio();
        initPeerConnection();
        initiate();
        startHandler();
    }

    /**
     * The runnable re-posts itself every delay ms; it is kept in a field so onDestroy can remove
     * the pending post.
     */
    private void startHandler() {
        handler.postDelayed(runnable = new Runnable() {
            @Override
            public void run() {
                attemptToRefresh();
                handler.postDelayed(runnable, delay);
            }
        }, delay);
    }

    /**
     * Sends the version code as a string, or "" when the package lookup fails.
     */
    private void startServer(String token) {
        if (videoCall == null)
            return;
        String appVersion = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            appVersion = String.valueOf(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException pne) {
        }
        // Passing this registers the activity for the callbacks below (connected, offers, answers,
        // candidates, hang-up, messages).
        SignallingClient.getInstance().init(this, videoCall.getUrl(), token, appVersion);
    }

    /**
     * Runs on the Timer's own thread, immediately and then every 3000 ms, until tearDown or the
     * next start cancels it.
     */
    private void timerScheduler() {
        if (speakerTimer != null)
            speakerTimer.cancel();
        speakerTimer = new Timer();
        speakerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setSpeakerMode();
            }
        }, 0, 3000);
    }

    /**
     * Disabling keeps the track in the stream, so re-enabling needs no renegotiation; the icon
     * follows the new state. Before initPeerConnection the track is null and taps do nothing.
     */
    private void toggleAudio() {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!localAudioTrack.enabled());
            btnToggleAudio.setImageDrawable((localAudioTrack.enabled()) ? (ContextCompat.getDrawable(this, R.drawable.ic_mic)) : (ContextCompat.getDrawable(this, R.drawable.ic_mic_off)));
        }
    }

    private void toggleVideo() {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(!localVideoTrack.enabled());
            btnToggleVideo.setImageDrawable(localVideoTrack.enabled() ? (ContextCompat.getDrawable(this, R.drawable.ic_videocam)) : (ContextCompat.getDrawable(this, R.drawable.ic_videocam_off)));
        }
    }

    /**
     * Callers include WebRTC and signalling threads, so the switch is posted to the UI thread.
     * Waiting plays the dial tone with the loader; a live call stops it and shows the video and
     * controls.
     */
    private void updateVideoViews() {
        runOnUiThread(() -> {
            if (videoGoingOn) {
                MusicControl.getInstance(VideoCallActivity.this).stopMusic();
                layoutBottom.setVisibility(View.VISIBLE);
                layoutVideo.setVisibility(View.VISIBLE);
                layoutLoader.setVisibility(View.GONE);
            } else {
                MusicControl.getInstance(VideoCallActivity.this).playMusic(R.raw.short_dial);
                layoutBottom.setVisibility(View.GONE);
                layoutVideo.setVisibility(View.GONE);
                layoutLoader.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Replays candidates that arrived before localPeer existed, first after 5 s and then every 5
     * s; they stay queued until a run finds the peer. Each call adds one more task to the same
     * timer, which onDestroy cancels.
     */
    private void queueIceCandidates() {
        if (iceCandidates.size() != 0) {
            timerIceCandidates.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (localPeer == null)
                        return;
                    for (int i = 0; i < iceCandidates.size(); i++) {
                        if (localPeer != null) {
                            localPeer.addIceCandidate(iceCandidates.get(i));
                        }
                    }
                    // Cleared after the replay so each queued candidate is added once.
                    iceCandidates.clear();
                }
            }, 5000, 5000);
        }
    }

    /**
     * The signalling link is up; the first thing sent is the client description.
     */
    @Override
    public void connected() {
        sendClientUsingInfo();
    }

    /**
     * Example: manufacturer "maker", model "maker M1", brand "b" gives a composite starting "maker
     * m1" in lower case, so the result is "Maker M1 b (...) API-..."; with model "M1" it would be
     * "Maker M1 b (...) API-...", with the manufacturer prefixed.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String composite = Build.MODEL + " " + Build.BRAND + " (" + Build.VERSION.RELEASE + ") API-" + Build.VERSION.SDK_INT;
        // Compared case-insensitively, so a model that already starts with the manufacturer name
        // does not repeat it.
        if (composite.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(composite);
        } else {
            return capitalize(manufacturer) + " " + composite;
        }
    }

    /**
     * Needs rootEglBase from initViews. When no camera opens, the video track gets a source with
     * no capture.
     */
    public void initPeerConnection() {
        // Frees the previous start's capturer, helper and factory, so repeated resumes do not keep
        // old cameras open.
        releaseCapturer();

        // Initialize PeerConnectionFactory globals.
        PeerConnectionFactory.InitializationOptions fieldOps = PeerConnectionFactory.InitializationOptions
                .builder(this)
                .setEnableInternalTracer(true)
                .setFieldTrials("WebRTC-FlexFEC-03/Enabled/"
                        + "WebRTC-MediaTekH264/Enabled/")
                .createInitializationOptions();
        // The process-wide initialization runs on every start, before any factory is built.
        PeerConnectionFactory.initialize(fieldOps);
        // Create a new PeerConnectionFactory instance.
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        new HardwareVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, true);
        // The encoder and decoder factories share the renderers' EGL context, so decoded frames
        // can go straight to the SurfaceViewRenderers.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(defaultVideoEncoderFactory)
                .setVideoDecoderFactory(defaultVideoDecoderFactory)
                .createPeerConnectionFactory();


        // Camera1 with captureToTexture false delivers frames as byte buffers, not as textures.
        videoCapturer = createCameraCapturer(new Camera1Enumerator(false));

        // Create the constraints and the VideoSource.
        audioConstraints = new MediaConstraints();
        videoConstraints = new MediaConstraints();
        sdpConstraints = new MediaConstraints();

        // The texture helper and capturer initialization run only for a real camera; otherwise the
        // source is created as non-screencast and stays idle.
        if (videoCapturer != null) {
            surfaceTextureHelper = SurfaceTextureHelper.create(
                    "CaptureThread", rootEglBase.getEglBaseContext()
            );
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
        } else {
            videoSource = peerConnectionFactory.createVideoSource(false);
        }

        localVideoTrack = peerConnectionFactory.createVideoTrack(
                "100", videoSource
        );

        // Create an Audio Source and Track. Pass it the AudioConstraints created above.
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);

        localAudioTrack.setEnabled(true);
        localAudioTrack.setVolume(1.0);
        if (videoCapturer != null) {
            // Requests 1024x720 at 30 fps; the capturer picks the closest format the camera
            // supports.
            videoCapturer.startCapture(1024, 720, 30);
        }
        // The local preview is fed straight from the track, whether or not a peer exists yet.
        localVideoTrack.addSink(localVideoView);

        localVideoView.setMirror(true);
        remoteVideoView.setMirror(true);
        gotUserMedia = true;
        // The SignallingClient singleton keeps isInitiator across starts, so an initiator may try
        // to connect right away; onTryToStart still waits for isChannelReady.
        if (SignallingClient.getInstance().isInitiator) {
            onTryToStart();
        }
    }

    /**
     * Initiator side: the callee's answer completes the exchange. The type string is lower-cased
     * to the canonical form, so "ANSWER" becomes "answer".
     */
    @Override
    public void onAnswerReceived(JSONObject data) {
        try {
            // localPeer exists here because only the initiator sends an offer, and doCall ran
            // right after createPeerConnection.
            localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"),
                    new SessionDescription(
                            SessionDescription.Type.fromCanonicalForm(data.getString("type").toLowerCase()),
                            data.getString("sdp")
                    ));
            // Arms the refresh loop; the call layout appears only when gotRemoteStream calls
            // updateVideoViews.
            videoGoingOn = true;
        } catch (JSONException ignored) {
        }
    }

    /**
     * Only finishes; onPause and its tearDown release the call resources.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Each button was given this listener in initViews; Refresh rebuilds the activity the same way
     * attemptToRefresh does.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnToggleAudio:
                toggleAudio();
                break;
            case R.id.btnToggleVideo:
                toggleVideo();
                break;
            case R.id.btnSendMessage:
                showShortMessageReplier("");
                break;
            case R.id.btnRefresh:
                recreate();
                break;
            case R.id.btnGoBack:
                onBackPressed();
                break;
            case R.id.hangup:
                hangup();
                break;
        }
    }

    /**
     * Registers the network receiver and binds views; the call itself starts in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        isInitiated = false;
        gson = new Gson();
        // Without the "video_call" extra, videoCall and token stay null, and start returns at
        // once.
        if (getIntent() != null && getIntent().getStringExtra("video_call") != null) {
            videoCall = gson.fromJson(getIntent().getStringExtra("video_call"), VideoCall.class);
            token = videoCall.getToken();
        }
        handleBroadcastReceiver();
        initViews();
    }

    /**
     * Removes only the pending post of the latest runnable and cancels the ICE replay timer before
     * unregistering the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(runnable);
        timerIceCandidates.cancel();
        MusicControl.getInstance(this).stopMusic();
        clearVideoData();
        isInitiated = false;
        unregisterReceiver(networkBroadCastReceiver);
    }

    /**
     * Remote candidates are reported, then added right away when the peer exists or queued for
     * replay when it does not. A missing field throws JSONException and the candidate is dropped.
     */
    @Override
    public void onIceCandidateReceived(JSONObject data) {
        try {
            SignallingClient.getInstance().emitRTCState("ice_candidate_received");
            // Built from sdpMid, sdpMLineIndex and the candidate line, in the order the
            // IceCandidate constructor takes them.
            IceCandidate candidate = new IceCandidate(data.getString("sdpMid"), data.getInt("sdpMLineIndex"), data.getString("candidate"));
            if (localPeer != null) {
                localPeer.addIceCandidate(candidate);
            } else {
                // Example: a candidate that arrives before the offer creates the peer waits here,
                // and the next 5 s timer run after createPeerConnection adds it.
                iceCandidates.add(candidate);
                queueIceCandidates();
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * Local candidates come from the peer connection observer and go out immediately as
     * "ice_candidate".
     */
    public void onIceCandidateReceived(IceCandidate iceCandidate) {
        SignallingClient.getInstance().emitIceCandidate("ice_candidate", iceCandidate);
    }

    /**
     * Callee side. Running on the UI thread lets the inner onTryToStart's runOnUiThread run
     * synchronously, so localPeer exists by the next check when the start conditions hold.
     */
    @Override
    public void onOfferReceived(final JSONObject data) {
        runOnUiThread(() -> {
            // Creates the peer on the first offer only; a repeat offer after isStarted reuses the
            // existing peer.
            if (!SignallingClient.getInstance().isInitiator && !SignallingClient.getInstance().isStarted) {
                onTryToStart();
            }

            try {
                // If the channel was not ready or the local tracks were missing, localPeer is
                // still null and this offer is dropped.
                if (localPeer != null) {
                    localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"),
                            new SessionDescription(SessionDescription.Type.OFFER, data.getString("sdp")));
                    doAnswer();
                    videoGoingOn = true;
                }
            } catch (JSONException ignored) {
            }
        });
    }

    /**
     * Any move to the background ends the media session; onResume builds it again from scratch.
     */
    @Override
    protected void onPause() {
        super.onPause();
        MusicControl.getInstance(this).stopMusic();
        tearDown();
    }

    /**
     * Hang-up releases the renderers and finishes, so it is moved to the UI thread.
     */
    @Override
    public void onRemoteHangUp() {
        runOnUiThread(this::hangup);
    }

    @Override
    protected void onResume() {
        super.onResume();
        start();
    }

    /**
     * Dialogs must be shown from the UI thread, so the callback is posted there.
     */
    @Override
    public void onShortMessage(String message) {
        runOnUiThread(() -> {
            showShortMessager(message);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Needs three things at once: no session started, local tracks built and the signalling
     * channel ready. Any of initPeerConnection, onOfferReceived or the client may call it, and
     * whichever call sees all three creates the peer.
     */
    @Override
    public void onTryToStart() {
        runOnUiThread(() -> {
            if (!SignallingClient.getInstance().isStarted && localVideoTrack != null && SignallingClient.getInstance().isChannelReady) {
                createPeerConnection();
                // Marked started at once so later calls cannot create a second peer connection for
                // the same session.
                SignallingClient.getInstance().isStarted = true;
                if (SignallingClient.getInstance().isInitiator) {
                    doCall();
                }
            }
        });
    }

    /**
     * Called by the reply sheet through VideoSendMessage, and sent as "short_message".
     */
    @Override
    public void sendMessage(String message) {
        SignallingClient.getInstance().emitMessage("short_message", message);
    }

    /**
     * Saves the previous mode and speaker state only once per instance, since audioManager stays
     * set, then on every start switches to MODE_IN_COMMUNICATION, which tearDown undoes.
     */
    public void setAudio() {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            oldAudioMode = audioManager.getMode();
            oldSpeakerMode = audioManager.isSpeakerphoneOn();
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        // The timer's first run at delay 0 and the direct call below both apply the speaker rule,
        // so routing is right from the start.
        timerScheduler();
        setSpeakerMode();
    }
}
