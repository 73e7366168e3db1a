/*
 * A single shared Socket.IO signalling client for a WebRTC call. init stores the callback, obtains
 * the socket with the call token in its auth and query, registers handlers that pass incoming
 * events to SignalingInterface, and then connects. The emit methods turn local ICE candidates and
 * session descriptions into JSON for the peer. The emit and close methods use the socket without a
 * null check, so init must run before them. disconnect clears the socket, so the next init builds
 * a new one, but close keeps it.
 */
package dh.health.digital.hospital.video.webrtc;

import android.util.Log;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignallingClient {
    private static final String TAG = "SignallingClient";

    private static SignallingClient instance;
    private SignalingInterface callback;
    /**
     * isChannelReady becomes true on every connect event, and nothing in this class sets it back
     * to false.
     */
    public boolean isChannelReady = false;
    public boolean isInitiator = false;
    public boolean isStarted = false;

    private Socket socket;
    /**
     * Holds the last remote SDP passed on, so an identical SDP sent again is dropped.
     */
    private String currentSDP = "";

    public interface SignalingInterface {
        void onOfferReceived(JSONObject data);

        void onAnswerReceived(JSONObject data);

        void onIceCandidateReceived(JSONObject data);

        void onTryToStart();

        void onShortMessage(String message);

        void onRemoteHangUp();

        void connected();
    }

    public static SignallingClient getInstance() {
        if (instance == null) {
            instance = new SignallingClient();
        }
        return instance;
    }

    /**
     * A cached socket is returned unchanged, so a new URL, token or version takes effect only
     * after disconnect. With token T and version V the query is
     * "token=T&client_type=app&platform_type=android&app_version=V".
     */
    private Socket getSocket(String URL, String callToken, String versionName) {
        if (socket != null) return socket;

        try {
            IO.Options options = new IO.Options();

            Map<String, String> auth = new HashMap<>();
            auth.put("token", callToken);
            options.auth = auth;
            options.query = "token=" + callToken + "&client_type=app" + "&platform_type=android"+ "&app_version=" + versionName;
            socket = IO.socket(URL, options);
            return socket;
        } catch (URISyntaxException e) {
            // In init this exception is caught by the outer catch, so init then returns without
            // connecting.
            throw new RuntimeException(e);
        }
    }

    /**
     * The socket reference is kept, so a later init reuses this closed socket object.
     */
    public void close() {
        socket.emit("ended", true);
        socket.off();
        socket.disconnect();
        socket.close();
    }

    /**
     * Announces the hang-up only; the socket stays connected and its handlers stay registered.
     */
    public void close(String msg) {
        socket.emit("ended", true);
    }

    public void connect(){
        if (socket != null) {
            socket.connect();
        }
    }

    public void disconnect() {
        if (socket != null) {
            socket.off();
            socket.disconnect();
            socket = null;
        }
    }

    public void emitClientUsing(JSONObject data){
        Log.d("emitClientUsing", data.toString());
        socket.emit("client_using", data);
    }

    /**
     * Sends {type:"candidate", sdpMLineIndex, sdpMid, candidate}; any exception is swallowed, so a
     * failed send is not reported.
     */
    public void emitIceCandidate(String eventName, IceCandidate iceCandidate) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "candidate");
            json.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            json.put("sdpMid", iceCandidate.sdpMid);
            json.put("candidate", iceCandidate.sdp);
            socket.emit(eventName, json);
        }
        catch (Exception ex){}
    }

    public void emitMessage(String eventName, String message) {
        socket.emit(eventName, message);
    }

    /**
     * canonicalForm gives the lowercase type name, such as "offer" or "answer".
     */
    public void emitMessage(String eventName, SessionDescription message) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", message.type.canonicalForm());
            json.put("sdp", message.description);
            socket.emit(eventName, json);
        }
        catch (JSONException e){}
    }

    public void emitRTCState(String state){
        socket.emit("rtc_state", state);
    }

    public void init(SignalingInterface signalingInterface, String URL, String callToken, String versionName) {
        this.callback = signalingInterface;

        try {
            // 웹 소켓 연결
            socket = getSocket(URL, callToken, versionName);
            // A reused socket keeps the handlers of the last init; drop them so each event is
            // handled once.
            socket.off();

            // 소켓이 메세지 받았을때
            socket.on("short_message", args -> {
                // The first argument is cast to String, so a payload that is not a string throws
                // here.
                callback.onShortMessage((String) args[0]);
            });

            // 채널이 소켓 연결 준비 되었다면
            socket.on("connect", args -> {
                // Runs on every successful connection, so connected() can be called more than
                // once.
                isChannelReady = true;
                callback.connected();
            });

            // 연결 오류 로그
            socket.on("connect_error", args -> {
                Log.d("connect_error", Arrays.toString(args));
            });

            // 상대방이 채팅을 종료했다면
            socket.on("ended", args -> {
                // The peer hang-up is reported 3.5 s later on a new Timer thread, not on the
                // socket's event thread. The timer ends its thread once it has reported.
                Timer timer = new Timer();
                timer.schedule(
                        new TimerTask() {
                            @Override
                            public void run() {
                                callback.onRemoteHangUp();
                                timer.cancel();
                            }
                        },3500
                );
            });

            // 상대방이 sdp 보냈다면
            socket.on("remote_sdp", args -> {
                JSONObject message = objectToJSONObject(args[0]);
                JSONObject data = new JSONObject();
                try {
                    // Every remote SDP goes to onOfferReceived with its type copied, whether it is
                    // an offer or an answer. If the same SDP text arrives twice, only the first
                    // copy is passed on. A message without an sdp field gives "", which equals the
                    // initial value, so it is dropped until a real SDP has been seen.
                    if(!currentSDP.equals(message.optString("sdp"))){
                        currentSDP = message.optString("sdp");

                        data.put("type", message.optString("type"));
                        data.put("sdp", message.optString("sdp"));
                        callback.onOfferReceived(data);
                    }
                } catch (JSONException e) {

                }
            });

            // 상대방이 iceCandidate 보냈다면.
            socket.on("ice_candidate", args -> {
                // Passed on as received; this is null when the argument does not parse to a JSON
                // object.
                JSONObject data = objectToJSONObject(args[0]);
                callback.onIceCandidateReceived(data);
            });

            // Connects only after every handler is registered, so the first connect event is not
            // missed.
            connect();
        }
        catch (Exception e){}
    }

    /**
     * Parses the argument's toString text. It returns the resulting object only when that text is
     * a JSON object: a JSONObject argument comes back as an equal object, while "[1]" parses to a
     * JSONArray and gives null.
     */
    public JSONObject objectToJSONObject(Object object){
        Object json = null;
        JSONObject jsonObject = null;
        try {
            json = new JSONTokener(object.toString()).nextValue();
        } catch (JSONException e) {
        }
        if (json instanceof JSONObject) {
            jsonObject = (JSONObject) json;
        }
        return jsonObject;
    }
}
