/*
 * Implements PeerConnection.Observer so that each callback writes one line naming itself and its
 * arguments, at debug level, under the tag given at construction. None of the callbacks changes
 * the connection. A subclass keeps this logging for every event it leaves alone, and it can call
 * super in the events it overrides.
 */
package dh.health.digital.hospital.video.webrtc;

import android.util.Log;

import java.util.Arrays;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Logs every peer connection event under its tag; the call screens override the events they act
 * on and call super first.
 */
public class CustomPeerConnectionObserver implements PeerConnection.Observer {

    /**
     * Fixed once for each instance, so every line from one observer carries the same tag.
     */
    private final String logTag;

    public CustomPeerConnectionObserver(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d(logTag, "onSignalingChange() called with: signalingState = [" + signalingState + "]");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(logTag, "onIceConnectionChange() called with: iceConnectionState = [" + iceConnectionState + "]");
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Log.d(logTag, "onIceConnectionReceivingChange() called with: receiving = [" + receiving + "]");
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(logTag, "onIceGatheringChange() called with: iceGatheringState = [" + iceGatheringState + "]");
    }

    /**
     * Only logs the candidate and never passes it on, so a subclass must override this if the
     * candidate needs to go anywhere.
     */
    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d(logTag, "onIceCandidate() called with: iceCandidate = [" + iceCandidate + "]");
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Arrays.toString prints each removed candidate, and a null array becomes "null". Joining
        // the array to the string directly would print only its type and hash.
        Log.d(logTag, "onIceCandidatesRemoved() called with: iceCandidates = [" + Arrays.toString(iceCandidates) + "]");
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(logTag, "onAddStream() called with: mediaStream = [" + mediaStream + "]");
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(logTag, "onRemoveStream() called with: mediaStream = [" + mediaStream + "]");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(logTag, "onDataChannel() called with: dataChannel = [" + dataChannel + "]");
    }

    /**
     * Logs only and starts no new offer, so any renegotiation is left to an override.
     */
    @Override
    public void onRenegotiationNeeded() {
        Log.d(logTag, "onRenegotiationNeeded() called");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // Both arrays of streams are expanded with Arrays.toString, as in onIceCandidatesRemoved.
        Log.d(logTag, "onAddTrack() called with: rtpReceiver = [" + rtpReceiver + "], mediaStreams = [" + Arrays.toString(mediaStreams) + "]");
    }
}
