/*
 * Runs a one-to-one WebRTC video call inside a fragment. The call details (signalling URL, token
 * and ICE servers) come from JSON kept in the default shared preferences. The fragment builds a
 * peer connection factory with local camera and microphone tracks, connects the SignallingClient
 * singleton, and reacts to its callbacks for offers, answers, ICE candidates, short messages and
 * remote hangup. onResume starts the call and a 15-second refresh loop, onPause disconnects, and
 * onDestroy hangs up. A connectivity receiver restarts the call when the network returns and tears
 * it down when the network is lost. Whether a start may proceed is decided by the singleton's
 * isInitiator, isStarted and isChannelReady flags together with this fragment's isInitiated and
 * videoGoingOn flags.
 */
package dh.health.digital.hospital.video;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;

import dh.health.digital.hospital.R;
import dh.health.digital.hospital.common.Connectivity;
import dh.health.digital.hospital.common.NetworkBroadcastReceiver;
import dh.health.digital.hospital.common.NetworkManagerUtils;
import dh.health.digital.hospital.common.constant.KEnum;
import dh.health.digital.hospital.video.model.IceServer;
import dh.health.digital.hospital.video.model.VideoCall;
import dh.health.digital.hospital.video.webrtc.CustomPeerConnectionObserver;
import dh.health.digital.hospital.video.webrtc.CustomSdpObserver;
import dh.health.digital.hospital.video.webrtc.SignallingClient;

import permission.PermissionCallback;
import permission.PermissionHelper;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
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
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Implements the signalling callbacks, the click handler for the call controls, and
 * VideoSendMessage, which lets the short-message dialog send its text back through sendMessage.
 * Signalling callbacks that touch views or start the peer post their work with runOnUiThread.
 */
public class VideoCallFragment extends Fragment implements VideoSendMessage,
        View.OnClickListener,
        SignallingClient.SignalingInterface {

    private static final String TAG = "VideoWebRtcActivityTAG";
    private static final String ARG_PARAM1 = "param1";
    private static final String FORMAT = "%02d:%02d";

    /**
     * Default shared preferences: they hold the stored call JSON and the "isVideo" flag written
     * when the call view is shown.
     */
    private SharedPreferences appSharedPrefs;
    private SharedPreferences.Editor prefEditor;

    /**
     * Holds the current refresh-loop runnable so onDestroy can remove it from handler.
     */
    Runnable runnable;
    String token;
    private VideoCall videoCall;

    /**
     * Remote candidates that arrive before localPeer exists. The list is synchronized because the
     * signalling callback adds to it and the timerIceCandidates thread reads and clears it.
     */
    List<IceCandidate> iceCandidates = Collections.synchronizedList(new ArrayList<>());
    /**
     * Built from videoCall's ICE servers only while this list is empty, so later starts reuse the
     * first list.
     */
    List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
    List<IceServer> iceServers;
    /**
     * When false, onPause does not disconnect. hangup clears it, and so does a pending permission
     * request; permissionGranted sets it again.
     */
    boolean pauseStateActive = true;

    private String videoData;

    /**
     * Set once initPeerConnection has made the local tracks.
     */
    boolean gotUserMedia;
    /**
     * True once a remote stream is attached, false again when ICE reaches CLOSED or FAILED.
     * attemptToRefresh reads it.
     */
    private boolean remoteVideoGoingOn = false;
    Gson gson;

    Button btnRefresh;

    /**
     * True once a remote description is set; while true, initiate does not start again and
     * updateVideoViews shows the call layout.
     */
    Boolean videoGoingOn = false;

    CoordinatorLayout content;
    TextView txtViewTimer;
    TextView tvVideoPermissionError;
    /**
     * Marks that initiate has begun a signalling session; while true, the network receiver does
     * not restart the call.
     */
    private boolean isInitiated = false;

    /**
     * Runs the queued-candidate flush tasks scheduled by queueIceCandidates.
     */
    Timer timerIceCandidates = new Timer();
    Timer speakerTimer;
    private BroadcastReceiver networkBroadCastReceiver = null;

    ImageButton btnToggleVideo;
    ImageButton btnToggleAudio;
    ImageButton btnSendMessage;
    ImageButton hangup;

    SurfaceViewRenderer localVideoView;
    SurfaceViewRenderer remoteVideoView;

    MediaStream localStream;
    PeerConnection localPeer;
    AudioTrack localAudioTrack;
    VideoTrack localVideoTrack;
    AppCompatImageButton btnGoBack;
    CoordinatorLayout layoutVideo;
    LinearLayout layoutLoader;
    LinearLayout layoutBottom;

    EglBase rootEglBase;
    Handler handler = new Handler();
    /**
     * Refresh-loop period in milliseconds (15 s) for startHandler.
     */
    int delay = 15000;

    AudioSource audioSource;

    VideoSource videoSource;

    private AudioManager audioManager;
    /**
     * The audio mode and speaker state saved by the first setAudio call; disconnectCall and the
     * network receiver put them back.
     */
    int oldAudioMode;
    Boolean oldSpeakerMode;
    PeerConnectionFactory peerConnectionFactory;
    VideoCapturer videoCapturer;
    SurfaceTextureHelper surfaceTextureHelper;

    MediaConstraints videoConstraints;
    MediaConstraints audioConstraints;
    MediaConstraints sdpConstraints;

    public VideoCallFragment() {
        // Required empty public constructor
    }

    /**
     * Stores param1 in the arguments bundle; onCreate reads it into videoData.
     */
    public static VideoCallFragment newInstance(String param1) {
        VideoCallFragment fragment = new VideoCallFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument value is later replaced in onViewCreated by the value stored in
        // preferences.
        if (getArguments() != null) {
            videoData = getArguments().getString(ARG_PARAM1);
        }
        appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        prefEditor = appSharedPrefs.edit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_video_call, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The view is made again after a refresh, so the session flag is reset and the next start
        // runs initiate fully.
        isInitiated = false;
        gson = new Gson();
        // An empty string means no stored call; videoCall and token then keep their earlier
        // values, which may still be null.
        videoData = appSharedPrefs.getString(KEnum.NotificationKey.VideoData.getValue(), "");
        if (videoData != null && !videoData.isEmpty()) {
            videoCall = gson.fromJson(videoData, VideoCall.class);
            token = videoCall.getToken();
        }
        // A refresh creates the view again for this same fragment, whose receiver stays registered.
        if (networkBroadCastReceiver == null)
            handleBroadcastReceiver();
        // Must run before startVideoCall, because initPeerConnection needs the rootEglBase and
        // renderers made here.
        initViews(view);
    }

    @Override
    public void connected() {
        // Once signalling connects, the device, app and network details are reported to the
        // server.
        sendClientUsingInfo();
    }

    @Override
    public void onAnswerReceived(JSONObject data) {
        // The type string is lower-cased to match the canonical form expected by
        // fromCanonicalForm, such as "answer". A JSONException leaves the call state unchanged.
        try {
            localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"),
                    new SessionDescription(SessionDescription.Type.fromCanonicalForm(
                            data.getString("type").toLowerCase()), data.getString("sdp")));
            // With a remote description in place, initiate will no longer restart the session and
            // the layout switches to the call view.
            videoGoingOn = true;
        } catch (JSONException e) {
        }
    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
        SignallingClient.getInstance().emitRTCState("ice_candidate_received");
        try {
            IceCandidate iceCandidate = new IceCandidate(data.getString("sdpMid"), data.getInt("sdpMLineIndex"), data.getString("candidate"));
            // If the peer already exists, the candidate is applied at once; otherwise it waits in
            // iceCandidates until the timer flush finds localPeer.
            if (localPeer != null)
                localPeer.addIceCandidate(iceCandidate);
            else {
                iceCandidates.add(iceCandidate);
                queueIceCandidates();
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public void onOfferReceived(JSONObject data) {
        // This callback can arrive off the UI thread. The work is posted so that onTryToStart,
        // which also uses runOnUiThread, runs inline here, and localPeer is built before the null
        // check below.
        requireActivity().runOnUiThread(() -> {
            // A callee that has not started yet first creates its peer connection; onTryToStart
            // still requires the local video track and a ready channel.
            if (!SignallingClient.getInstance().isInitiator && !SignallingClient.getInstance().isStarted) {
                onTryToStart();
            }
            try {
                // If the start was refused, for example because the local tracks do not exist yet,
                // the offer is ignored.
                if (localPeer != null) {
                    localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemote"), new SessionDescription(SessionDescription.Type.OFFER, data.getString("sdp")));
                    doAnswer();
                    videoGoingOn = true;
                }
            } catch (JSONException e) {
            }
        });
    }

    @Override
    public void onShortMessage(@NonNull final String message) {
        // Shows the incoming-message prompt on the UI thread.
        requireActivity().runOnUiThread(() -> showShortMessager(message));
    }

    @Override
    public void onTryToStart() {
        requireActivity().runOnUiThread(() -> {
            // All three must hold: the session is not started yet, initPeerConnection has made the
            // tracks, and the signalling channel is ready. Setting isStarted stops a second peer
            // from being created. Only the initiator sends the offer; the other side waits for
            // onOfferReceived.
            if (!SignallingClient.getInstance().isStarted && localVideoTrack != null && SignallingClient.getInstance().isChannelReady) {
                createPeerConnection();
                SignallingClient.getInstance().isStarted = true;
                if (SignallingClient.getInstance().isInitiator) {
                    doCall();
                }
            }
        });
    }

    @Override
    public void onRemoteHangUp() {
        // A remote hangup runs the same teardown as the local button, which ends the activity
        // task.
        requireActivity().runOnUiThread(this::hangup);
    }

    /**
     * Overload for candidates gathered locally by the peer observer; each one is sent to the other
     * side as "ice_candidate".
     */
    public void onIceCandidateReceived(IceCandidate iceCandidate) {
        SignallingClient.getInstance().emitIceCandidate("ice_candidate", iceCandidate);
    }

    @Override
    public void sendMessage(String message) {
        SignallingClient.getInstance().emitMessage("short_message", message);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // Order matters: the token is reloaded from preferences before startVideoCall uses it in
        // initiate, and the refresh loop starts last.
        setVideoToken();
        startVideoCall();
        startHandler();
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Skipped after hangup and while a permission request is pending, so those pauses do not
        // tear the call down.
        if (pauseStateActive)
            disconnectCall();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the refresh loop before hangup finishes the activity. The network receiver is then
        // unregistered.
        handler.removeCallbacks(runnable);
        hangup();
        requireActivity().unregisterReceiver(networkBroadCastReceiver);
    }

    /**
     * The callback PermissionHelper runs after the camera and microphone request started by
     * startVideoCall.
     */
    final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void permissionGranted() {
            // Resets the flags so the next start, such as the onResume after the permission
            // dialog, runs initiate fully again.
            pauseStateActive = true;
            tvVideoPermissionError.setVisibility(View.GONE);
            isInitiated = false;
            videoGoingOn = false;
        }

        @Override
        public void permissionRefused() {
            Toast.makeText(requireContext(), "Need permission for video call", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The refresh button detaches and reattaches this fragment, which rebuilds its view through
     * onViewCreated. Go back finishes the whole task (finishAffinity below API 21).
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnToggleAudio:
                toggleAudio();
                break;
            case R.id.hangup:
                hangup();
                break;
            case R.id.btnToggleVideo:
                toggleVideo();
                break;
            case R.id.btnSendMessage:
                showShortMessageReplier("");
                break;
            case R.id.btnRefresh:
                // getFragmentManager is this fragment's own manager, so only this fragment is
                // recreated.
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
                break;
            case R.id.btnGoBack:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    requireActivity().finishAndRemoveTask();
                } else {
                    requireActivity().finishAffinity();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns "" for null or empty input; otherwise only the first character is upper-cased, e.g.
     * "pixel 5" becomes "Pixel 5".
     */
    private String capitalize(final String line) {
        if (line == null || line.length() == 0) {
            return "";
        }
        char first = line.charAt(0);
        if (Character.isUpperCase(first)) {
            return line;
        } else {
            return Character.toUpperCase(first) + line.substring(1);
        }
    }

    /**
     * Builds "Model Brand (release) API-level". For manufacturer "Acme" and model "X1", brand
     * "acme", release "10", level 29, the result is "Acme X1 acme (10) API-29". If the built
     * string already starts with the manufacturer (case ignored), it is only capitalized.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL + " " + Build.BRAND + " (" + Build.VERSION.RELEASE + ") API-" + Build.VERSION.SDK_INT;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Reads /proc/cpuinfo into a map. A line with no text after its first colon is skipped, and a
     * repeated key, such as one per core, keeps the value from its last line.
     */
    public static Map<String, String> getCPUInfo() throws IOException {
        BufferedReader rdr = new BufferedReader(new FileReader("/proc/cpuinfo"));
        String line;
        Map<String, String> cpuInfo = new HashMap<String, String>();
        while ((line = rdr.readLine()) != null) {
            // Only the text between the first and second colon is kept as the value.
            String[] data = line.split(":");
            if (data.length > 1) {
                // Trimmed, with spaces turned into underscores: "model name" becomes "model_name",
                // which is then renamed "cpu_model".
                String key = data[0].trim().replace(" ", "_");
                if (key.equals("model_name")) key = "cpu_model";
                cpuInfo.put(key, data[1].trim());
            }
        }

        rdr.close();
        return cpuInfo;
    }

    /**
     * Builds the JSON sent with emitClientUsing. Each optional section has its own try, so a
     * failing section only leaves out its own keys and the rest is still sent.
     */
    private void sendClientUsingInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("ua", "app");
            info.put("type", "app");
            try {
                PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_ACTIVITIES);
                info.put("app_version_code", pInfo.versionCode);
                info.put("app_version_name", pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {

            }
            info.put("device_info", getDeviceName());
            try {
                Map<String, String> cpuInfo = getCPUInfo();
                info.put("cpu_info", cpuInfo);
            } catch (IOException e) {
            }
            try {
                info.put("connection_type", NetworkManagerUtils.getNetworkClass(getContext()));
                info.put("connection_speed", NetworkManagerUtils.getConnectionSpeed(getContext()));
                info.put("connection_sub_type", NetworkManagerUtils.getNetworkInfoSubType(getContext()));
            } catch (Exception ex) {

            }
        } catch (JSONException e) {

        }
        // Emitted even if building the JSON failed part way; the object then holds whatever was
        // put before the failure.
        SignallingClient.getInstance().emitClientUsing(info);
    }

    /**
     * Registers one receiver for connectivity changes on the activity; onDestroy unregisters it.
     */
    private void handleBroadcastReceiver() {
        networkBroadCastReceiver = new NetworkBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                super.onReceive(context, intent);
                // When the network is up and no session is running, the call restarts, but only
                // while the app is in the foreground and unlocked and both permissions are
                // granted.
                if (Connectivity.Companion.getInstance(requireActivity()).isOnline() && !isInitiated)
                    if (isApplicationForeground(context) && isPermissionAvailable()) {
                        startVideoCall();
                    }
                // Only a lost connection goes on to the teardown below.
                if (Connectivity.Companion.getInstance(requireActivity()).isOnline())
                    return;

                // Connection lost: release the peer and restore the audio settings
                if (localPeer != null) {
                    // When the network drops, the peer is closed and the saved audio mode and
                    // speaker state are restored. speakerTimer is never null here, because
                    // setAudio always makes it right after audioManager. The flags are then
                    // cleared so the next online broadcast can start again.
                    localPeer.close();
                    localPeer = null;
                }
                if (audioManager != null) {
                    audioManager.setSpeakerphoneOn(oldSpeakerMode);
                    audioManager.setMode(oldAudioMode);
                    speakerTimer.cancel();
                }
                isInitiated = false;
                videoGoingOn = false;
            }
        };
        requireActivity().registerReceiver(networkBroadCastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Returns true only when the keyguard is not locked and this process is listed with
     * IMPORTANCE_FOREGROUND; a null list or a missing pid gives false.
     */
    private static boolean isApplicationForeground(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.isKeyguardLocked()) {
            return false;
        }
        int myPid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == myPid) {
                    return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Flushes the queue 5000 ms after scheduling and every 5000 ms after that. The candidates stay
     * queued until a run finds localPeer; that run clears the list and ends the task.
     */
    private void queueIceCandidates() {
        // Each call schedules another task on the same Timer. The first run that finds localPeer
        // applies and clears every queued candidate; any later task finds the list empty and
        // cancels itself.
        if (iceCandidates.size() != 0) {
            timerIceCandidates.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (localPeer == null)
                        return;
                    for (int i = 0; i < iceCandidates.size(); i++) {
                        if (localPeer != null)
                            localPeer.addIceCandidate(iceCandidates.get(i));
                    }
                    iceCandidates.clear();
                    cancel();
                }
            }, 5000, 5000);
        }
    }

    /**
     * Needs localPeer and both local tracks, so it runs only from createPeerConnection, after
     * initPeerConnection.
     */
    private void addStreamToLocalPeer() {
        localStream = peerConnectionFactory.createLocalMediaStream("102");
        localStream.addTrack(localAudioTrack);
        localStream.addTrack(localVideoTrack);
        localPeer.addStream(localStream);
    }

    /**
     * Ends the call and finishes the activity task. When there is no peer, or the session never
     * started, the activity finishes without a result; otherwise the peer is closed, the tracks
     * are disposed and RESULT_OK is set.
     */
    private void hangup() {
        // Cleared first, so the onPause caused by finishing does not run disconnectCall as well.
        pauseStateActive = false;
        // The short path: the call was not set up, so there is no peer to close.
        if (localPeer == null || !SignallingClient.getInstance().isStarted) {
            isInitiated = false;
            videoGoingOn = false;
            try {
                clearVideoData();
            } catch (Exception e) {

            }
            // Each cleanup step has its own try, so an exception (for example localStream still
            // null) does not skip the audio, capturer and signalling cleanup that follows.
            try {
                remoteVideoView.release();
                localVideoView.release();
                localStream.dispose();
            } catch (Exception e) {

            }
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
                speakerTimer.cancel();
            }
            releaseCapturer();
            SignallingClient.getInstance().disconnect();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                requireActivity().finishAndRemoveTask();
            } else {
                requireActivity().finishAffinity();
            }
            return;
        }
        // videoGoingOn is cleared before updateVideoViews, so the layout switches back to the
        // loader.
        videoGoingOn = false;
        isInitiated = false;
        try {
            localPeer.close();
            localPeer = null;
            updateVideoViews();
            clearVideoData();
            for (VideoTrack track : localStream.videoTracks) {
                track.dispose();
            }
            for (AudioTrack track : localStream.audioTracks) {
                track.dispose();
            }
        } catch (Exception e) {
        }
        try {
            remoteVideoView.release();
            localVideoView.release();
            localStream.dispose();
        } catch (Exception e) {

        }
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            speakerTimer.cancel();
        }
        releaseCapturer();
        SignallingClient.getInstance().disconnect();
        // An empty intent with RESULT_OK tells the calling activity that the call ended normally.
        Intent intent = new Intent();
        requireActivity().setResult(Activity.RESULT_OK, intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requireActivity().finishAndRemoveTask();
        } else {
            requireActivity().finishAffinity();
        }
    }

    /**
     * Switches between the call controls and the loader on the UI thread, based on videoGoingOn.
     * Showing the call view also stores "isVideo" as false.
     */
    private void updateVideoViews() {
        requireActivity().runOnUiThread(() -> {
            if (videoGoingOn) {
                layoutBottom.setVisibility(View.VISIBLE);
                layoutVideo.setVisibility(View.VISIBLE);
                layoutLoader.setVisibility(View.GONE);
                prefEditor.putBoolean("isVideo", false);
                prefEditor.apply();
            } else {
                layoutBottom.setVisibility(View.GONE);
                layoutVideo.setVisibility(View.GONE);
                layoutLoader.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs from the peer observer, off the UI thread. Assumes the stream carries at least one
     * video track; the first one is drawn in remoteVideoView.
     */
    private void gotRemoteStream(MediaStream stream) {
        SignallingClient.getInstance().emitRTCState("got_remote_stream");
        // Read here, outside the UI post, so the lambda holds the track directly.
        final VideoTrack videoTrack = stream.videoTracks.get(0);
        requireActivity().runOnUiThread(() -> {
            try {
                remoteVideoGoingOn = true;
                remoteVideoView.setVisibility(View.VISIBLE);
                updateVideoViews();
                videoTrack.addSink(remoteVideoView);
            } catch (Exception e) {
            }
        });
    }

    /**
     * Finds the views and wires every control to onClick. Then a new EglBase is created for this
     * view, and both renderers must be initialized with its context before any track can draw into
     * them.
     */
    private void initViews(View view) {
        btnGoBack = view.findViewById(R.id.btnGoBack);
        btnRefresh = view.findViewById(R.id.btnRefresh);
        content = view.findViewById(R.id.content);
        layoutVideo = view.findViewById(R.id.layoutVideo);
        layoutLoader = view.findViewById(R.id.layoutLoader);
        layoutBottom = view.findViewById(R.id.layoutBottom);

        btnToggleVideo = view.findViewById(R.id.btnToggleVideo);
        btnToggleAudio = view.findViewById(R.id.btnToggleAudio);
        btnSendMessage = view.findViewById(R.id.btnSendMessage);

        txtViewTimer = view.findViewById(R.id.txtViewTimer);
        tvVideoPermissionError = view.findViewById(R.id.tvVideoPermissionError);
        hangup = view.findViewById(R.id.hangup);
        localVideoView = view.findViewById(R.id.local_gl_surface_view);
        remoteVideoView = view.findViewById(R.id.remote_gl_surface_view);

        hangup.setOnClickListener(this);
        btnToggleVideo.setOnClickListener(this);
        btnToggleAudio.setOnClickListener(this);
        btnSendMessage.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
        btnGoBack.setOnClickListener(this);

        rootEglBase = EglBase.create();
        localVideoView.init(rootEglBase.getEglBaseContext(), null);
        remoteVideoView.init(rootEglBase.getEglBaseContext(), null);
        localVideoView.setZOrderMediaOverlay(true);
        remoteVideoView.setZOrderMediaOverlay(true);
        // Above API 23, the local preview is placed on top so it stays visible over the remote
        // view.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            localVideoView.setZOrderOnTop(true);
        }
    }

    /**
     * Does nothing when no call details were loaded. The fourth argument is the app's version code
     * as a string.
     */
    private void startServer(String token) {
        if (videoCall != null) {
            String versionName = "";
            try {
                versionName = String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES).
                        versionCode);
            } catch (PackageManager.NameNotFoundException e) {
            }
            SignallingClient.getInstance().init(this,
                    videoCall.getUrl(), token, versionName);
        }
    }

    /**
     * Creates an offer that asks to receive both audio and video. On success, it becomes the local
     * description and is sent as "offer_sdp".
     */
    private void doCall() {
        sdpConstraints = new MediaConstraints();
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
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
     * Answers a remote offer set in onOfferReceived; the answer becomes the local description and
     * is sent as "answer_sdp".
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
     * Reloads the preferences and call details each time onResume runs, so a call stored while
     * paused is used.
     */
    private void setVideoToken() {
        appSharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        prefEditor = appSharedPrefs.edit();
        videoData = appSharedPrefs.getString(KEnum.NotificationKey.VideoData.getValue(), "");
        if (videoData != null && !videoData.isEmpty()) {
            videoCall = new Gson().fromJson(videoData, VideoCall.class);
            token = videoCall.getToken();
        }
    }

    /**
     * Skipped when the fragment is detached. "View" opens the reply dialog showing the received
     * text; Cancel only closes the prompt.
     */
    private void showShortMessager(String message) {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
            builder.setMessage(getString(R.string.video_message_doctor_sent_message));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.video_view), (dialog, id) -> {
                showShortMessageReplier(message);
                dialog.cancel();
            });
            builder.setNegativeButton("Cancel", (dialog, id) -> dialog.cancel());
            final AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Passes this fragment as the sender, so the dialog's reply reaches sendMessage. An empty
     * message opens it for a new message.
     */
    private void showShortMessageReplier(String message) {
        ShortMessageFragment.Companion.newInstance(message, this).show(requireFragmentManager(), "");
    }

    /**
     * True only when both the microphone and the camera permission are granted.
     */
    private boolean isPermissionAvailable() {
        final String[] permissionList = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        boolean allPermissionsGranted = false;
        if (PermissionHelper.isGranted(permissionList[0]) &&
                PermissionHelper.isGranted(permissionList[1])) allPermissionsGranted = true;
        return allPermissionsGranted;
    }

    /**
     * Empties the stored call JSON, so a later setVideoToken finds no call and keeps its current
     * values.
     */
    private void clearVideoData() {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
        prefsEditor.putString(KEnum.NotificationKey.VideoData.getValue(), "");
        prefsEditor.apply();
    }

    /**
     * Runs only while a call is marked active but no remote stream has arrived or the ICE link
     * failed. It reports the attempt and recreates this fragment, adding the recreation to the
     * back stack.
     */
    private void attemptToRefresh() {
        if (videoGoingOn && !remoteVideoGoingOn) {
            SignallingClient.getInstance().emitRTCState("reconnection_attempt");
            getFragmentManager().beginTransaction().detach(this).attach(this).addToBackStack("").commit();
        }
    }

    /**
     * The first check runs after delay; each run posts itself again, so it repeats every 15 s
     * until onDestroy removes runnable.
     */
    private void startHandler() {
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                attemptToRefresh();
                handler.postDelayed(runnable, delay);
            }
        }, delay);
    }

    /**
     * Undoes a start for a pause or a loss of the session. Signalling is dropped, the saved audio
     * state is restored, and the factory and capturer are freed. The flags are cleared so the next
     * onResume runs initiate again.
     */
    private void disconnectCall() {
        if (localPeer != null) {
            localPeer.close();
            localPeer = null;
        }
        SignallingClient.getInstance().disconnect();
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(oldSpeakerMode);
            audioManager.setMode(oldAudioMode);
            speakerTimer.cancel();
        }
        releaseCapturer();
        isInitiated = false;
        videoGoingOn = false;
    }

    /**
     * Stops the camera and frees the texture helper and factory that initPeerConnection made;
     * the next start makes new ones.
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
     * Order matters: audio is set first, then the factory and local tracks, then initiate, which
     * connects signalling. Without both permissions, the request is made and the error text is
     * shown instead.
     */
    private void startVideoCall() {
        final String[] permissionList =
                {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        if (isPermissionAvailable()) {
            setAudio();
            initPeerConnection();
            initiate();
        } else {
            // Keeps the pause caused by the permission dialog from running disconnectCall;
            // permissionGranted sets it back.
            pauseStateActive = false;
            PermissionHelper.request(requireActivity(), permissionList, permissionCallback);
            tvVideoPermissionError.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts a signalling session once per start.
     */
    private void initiate() {
        // Offline, or a session already begun: signalling is dropped and the loader is shown.
        if (!Connectivity.Companion.getInstance(requireActivity()).isOnline() || isInitiated) {
            SignallingClient.getInstance().disconnect();
            videoGoingOn = false;
            updateVideoViews();
            return;
        }
        // A call already carrying media is left alone.
        if (videoGoingOn)
            return;
        SignallingClient.getInstance().isStarted = false;
        isInitiated = true;
        // The ICE list is converted only when it is still empty and a token exists; with no token,
        // the method returns before connecting, with isInitiated already set.
        if (token == null || peerIceServers.size() <= 0) {
            if (token == null) {
                return;
            }
            iceServers = videoCall.getIceServers();
            for (IceServer server : iceServers
            ) {
                PeerConnection.IceServer peerIceServer;
                PeerConnection.IceServer.Builder peerIceServerBuilder =
                        PeerConnection.IceServer.builder(server.getUrls());
                // Servers without a credential are added by URL only; the others get both username
                // and password.
                if (server.getCredential() == null) {
                    peerIceServer = peerIceServerBuilder.createIceServer();
                } else {
                    peerIceServer = peerIceServerBuilder
                            .setUsername(server.getUsername())
                            .setPassword(server.getCredential())
                            .createIceServer();
                }
                peerIceServers.add(peerIceServer);
            }
        }
        // Connects signalling; its connected and onTryToStart callbacks continue the setup.
        startServer(token);

    }

    /**
     * Releases any earlier factory and capturer first, so repeated starts do not leave a camera
     * open. Then it builds the factory, the capturer and the local tracks, and shows the local
     * preview. gotUserMedia marks the tracks ready.
     */
    public void initPeerConnection() {
        releaseCapturer();
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                .builder(requireActivity())
                .setEnableInternalTracer(true)
                .setFieldTrials("WebRTC-FlexFEC-03/Enabled/"
                        + "WebRTC-MediaTekH264/Enabled/")

                .createInitializationOptions());

        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();

        VideoEncoderFactory encoderFactory;
        final VideoDecoderFactory decoderFactory;

        encoderFactory = new HardwareVideoEncoderFactory(
                rootEglBase.getEglBaseContext(), true, true);
        decoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
        encoderFactory = new DefaultVideoEncoderFactory(
                rootEglBase.getEglBaseContext(), true, true);

        peerConnectionFactory = PeerConnectionFactory.builder()
                .setOptions(options)
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .createPeerConnectionFactory();
        // The front camera is preferred; null when no camera can be opened.
        videoCapturer = createCameraCapturer(new Camera1Enumerator(false));
        videoConstraints = new MediaConstraints();
        sdpConstraints = new MediaConstraints();
        audioConstraints = new MediaConstraints();

        // With no camera, a plain video source is made, so localVideoTrack still exists but
        // carries no frames. onTryToStart only checks that the track exists.
        if (videoCapturer != null) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            videoCapturer.initialize(surfaceTextureHelper, requireContext(), videoSource.getCapturerObserver());
        } else {
            videoSource = peerConnectionFactory.createVideoSource(false);
        }
        localVideoTrack = peerConnectionFactory.createVideoTrack("100", videoSource);
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack("101", audioSource);
        localAudioTrack.setEnabled(true);
        localAudioTrack.setVolume(1.0d);

        if (videoCapturer != null) {
            // Asks for 1024x720 at 30 frames per second; the camera may pick the closest format it
            // supports.
            videoCapturer.startCapture(1024, 720, 30);
        }

        localVideoTrack.addSink(localVideoView);
        localVideoView.setMirror(true);
        remoteVideoView.setMirror(true);

        gotUserMedia = true;

        // The initiator tries to start right away; the other side starts from onOfferReceived.
        if (SignallingClient.getInstance().isInitiator) {
            onTryToStart();
        }
    }

    /**
     * Needs peerConnectionFactory and peerIceServers from the earlier steps. The observer forwards
     * local candidates to signalling, and hands an added remote stream to gotRemoteStream.
     */
    private void createPeerConnection() {
        PeerConnection.RTCConfiguration rtcConfig =
                new PeerConnection.RTCConfiguration(peerIceServers);
        localPeer = peerConnectionFactory.createPeerConnection(rtcConfig,
                new CustomPeerConnectionObserver("localPeerCreation") {
                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        super.onIceCandidate(iceCandidate);
                        onIceCandidateReceived(iceCandidate);
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                        super.onIceConnectionChange(iceConnectionState);
                        // A CLOSED or FAILED ICE state clears remoteVideoGoingOn, which lets the
                        // refresh loop recreate the fragment.
                        if (iceConnectionState != null &&
                                iceConnectionState == PeerConnection.IceConnectionState.CLOSED)
                            remoteVideoGoingOn = false;
                        if (iceConnectionState != null &&
                                (iceConnectionState == PeerConnection.IceConnectionState.FAILED))
                            remoteVideoGoingOn = false;
                    }

                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        super.onAddStream(mediaStream);
                        gotRemoteStream(mediaStream);
                    }
                });

        // The local stream is added after the peer exists, and before doCall or doAnswer build
        // their SDP.
        addStreamToLocalPeer();
    }

    /**
     * Makes two passes: the first tries every front camera, the second every other camera. The
     * first capturer that can be created is returned, and null when none can.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        for (String deviceName : deviceNames) {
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
     * Only the first call saves the original mode and speaker state. disconnectCall leaves
     * audioManager set, so a later call keeps those first saved values; each call switches to
     * communication mode again, since disconnectCall restored the saved ones.
     */
    public void setAudio() {
        if (audioManager == null) {
            audioManager = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);
            oldAudioMode = audioManager.getMode();
            oldSpeakerMode = audioManager.isSpeakerphoneOn();
        }
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        timerScheduler();
        setSpeakerMode();
    }

    /**
     * Re-applies the speaker choice every 3000 ms, starting at once, so plugging in or removing a
     * wired headset is picked up during the call. Restoring the audio settings cancels it.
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
     * The speaker is on unless a wired headset is plugged in. Nothing happens before setAudio has
     * set audioManager.
     */
    private void setSpeakerMode() {
        if (audioManager != null)
            audioManager.setSpeakerphoneOn(!audioManager.isWiredHeadsetOn());
    }

    /**
     * Flips the microphone track and shows the icon for its new state; before initPeerConnection
     * there is no track, so nothing happens.
     */
    private void toggleAudio() {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!localAudioTrack.enabled());
            btnToggleAudio.setImageDrawable(
                    localAudioTrack.enabled() ?
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_mic) :
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_mic_off));
        }
    }

    /**
     * Flips sending of camera frames on the local video track and updates the icon to match;
     * without a track, nothing happens.
     */
    private void toggleVideo() {
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(!localVideoTrack.enabled());
            btnToggleVideo.setImageDrawable(
                    localVideoTrack.enabled() ?
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_videocam) :
                            ContextCompat.getDrawable(requireContext(), R.drawable.ic_videocam_off));
        }
    }

}
