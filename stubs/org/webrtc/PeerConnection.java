/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A peer connection without a network. It follows the offer/answer states of the real one:
 * createOffer and createAnswer hand a fresh session description (one audio and one video
 * section) to their SdpObserver; setLocalDescription gathers one host candidate per section and
 * reports each through Observer.onIceCandidate; a remote description with media reports the far
 * side's stream through onAddStream; once both descriptions are set and a remote candidate has
 * been added, the ICE state goes CHECKING, then CONNECTED. Calls made in the wrong state fail
 * through the observer, as they do in the real engine. All observer calls come on the factory's
 * signalling thread.
 */
public class PeerConnection {
    public enum IceGatheringState {NEW, GATHERING, COMPLETE}

    public enum IceConnectionState {NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED}

    public enum SignalingState {STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED}

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        @Deprecated
        public final String uri;
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.uri = urls.get(0);
            this.urls = Collections.unmodifiableList(new ArrayList<>(urls));
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof IceServer)) return false;
            IceServer that = (IceServer) other;
            return urls.equals(that.urls) && username.equals(that.username) && password.equals(that.password);
        }

        @Override
        public int hashCode() {
            return urls.hashCode() * 31 * 31 + username.hashCode() * 31 + password.hashCode();
        }

        @Override
        public String toString() {
            return urls + " [" + username + ":" + password + "]";
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) {
                    throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                }
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    /**
     * Only the ICE server list exists here, and nothing reads it; the real configuration has many
     * more settings, and its servers are used to gather STUN and TURN candidates.
     */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final AtomicLong nextSessionId = new AtomicLong(new Random().nextInt(Integer.MAX_VALUE) * 1000L);
    private static final int SECTIONS = 2;

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private final List<IceCandidate> localCandidates = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final String iceUfrag = randomToken(4);

    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceConnectionState iceConnectionState = IceConnectionState.NEW;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private MediaStream remoteStream;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public IceConnectionState iceConnectionState() {
        return iceConnectionState;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    /**
     * Adding or removing a stream never fires onRenegotiationNeeded here, while the real engine
     * signals it when local media changes.
     */
    public boolean addStream(MediaStream stream) {
        return call(() -> {
            if (signalingState == SignalingState.CLOSED || localStreams.contains(stream)) return false;
            localStreams.add(stream);
            return true;
        }, false);
    }

    public void removeStream(MediaStream stream) {
        call(() -> localStreams.remove(stream), false);
    }

    /**
     * The constraints are ignored: the offer always has one audio and one video section, where the
     * real engine reads options such as OfferToReceiveVideo from them.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
            }
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            // The real engine also answers in have-local-pranswer, as the message says; here only
            // have-remote-offer passes.
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer or have-local-pranswer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String error = apply(sdp, true);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(signalingState);
            gatherCandidates();
            advanceIce();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            String error = apply(sdp, false);
            if (error != null) {
                sdpObserver.onSetFailure(error);
                return;
            }
            remoteDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(signalingState);
            // The far side's stream comes only from the text holding a video section, and it
            // always gets one audio and one video track whatever its direction lines say; the real
            // engine builds tracks from what the description signals.
            if (remoteStream == null && sdp.description.contains("m=video")) {
                remoteStream = new MediaStream("remote_stream");
                remoteStream.addTrack(new AudioTrack("remote_audio"));
                remoteStream.addTrack(new VideoTrack("remote_video", true));
                for (AudioTrack track : remoteStream.audioTracks) {
                    observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{remoteStream});
                }
                for (VideoTrack track : remoteStream.videoTracks) {
                    observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{remoteStream});
                }
                observer.onAddStream(remoteStream);
            }
            advanceIce();
        });
    }

    /**
     * False when the connection is closed, there is no remote description yet, or the candidate
     * is not an SDP candidate line. It runs after any description calls made before it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        return call(() -> {
            if (signalingState == SignalingState.CLOSED || candidate == null) return false;
            if (remoteDescription == null) return false;
            if (candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) return false;
            if (candidate.sdpMLineIndex < 0 || candidate.sdpMLineIndex >= SECTIONS) return false;
            remoteCandidates.add(candidate);
            advanceIce();
            return true;
        }, false);
    }

    /**
     * Reports the candidates so far, each as a "local-candidate" or "remote-candidate" entry.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        // Unlike the real report, which also holds transport, candidate-pair and RTP entries, only
        // candidate entries are built here; the timestamp is in microseconds, as the real one is.
        post(() -> {
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> stats = new LinkedHashMap<>();
            int n = 0;
            for (IceCandidate candidate : localCandidates) {
                stats.put("L" + n, candidateStats(now, "local-candidate", "L" + n++, candidate));
            }
            n = 0;
            for (IceCandidate candidate : remoteCandidates) {
                stats.put("R" + n, candidateStats(now, "remote-candidate", "R" + n++, candidate));
            }
            callback.onStatsDelivered(new RTCStatsReport(now, stats));
        });
    }

    public void close() {
        call(() -> {
            if (signalingState == SignalingState.CLOSED) return null;
            signalingState = SignalingState.CLOSED;
            iceConnectionState = IceConnectionState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
            return null;
        }, null);
    }

    /**
     * Only closes here; the real dispose also disposes each stream added with addStream and frees
     * the native connection, so streams added here stay usable after it.
     */
    public void dispose() {
        close();
    }

    // Returns an error text, or null when the description was applied to the signalling state.
    private String apply(SessionDescription sdp, boolean local) {
        if (signalingState == SignalingState.CLOSED) return "Called in wrong state: closed";
        if (sdp == null || sdp.type == null) return "SessionDescription is NULL.";
        if (sdp.description == null || !sdp.description.startsWith("v=0")) {
            return "Failed to parse SessionDescription. " + sdp.description;
        }
        SignalingState from = signalingState;
        SignalingState to;
        switch (sdp.type) {
            case OFFER:
                if (local && (from == SignalingState.STABLE || from == SignalingState.HAVE_LOCAL_OFFER)) {
                    to = SignalingState.HAVE_LOCAL_OFFER;
                } else if (!local && (from == SignalingState.STABLE || from == SignalingState.HAVE_REMOTE_OFFER)) {
                    to = SignalingState.HAVE_REMOTE_OFFER;
                } else {
                    to = null;
                }
                break;
            case ANSWER:
                to = (local ? from == SignalingState.HAVE_REMOTE_OFFER : from == SignalingState.HAVE_LOCAL_OFFER)
                        ? SignalingState.STABLE : null;
                break;
            // Only offers and answers are accepted; any other type falls here and fails, while the
            // real engine also accepts a provisional answer.
            default:
                to = null;
        }
        if (to == null) {
            return "Failed to set " + (local ? "local " : "remote ") + sdp.type.canonicalForm()
                    + " sdp: Called in wrong state: " + from.name().toLowerCase();
        }
        signalingState = to;
        return null;
    }

    private void gatherCandidates() {
        if (iceGatheringState != IceGatheringState.NEW) return;
        iceGatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(iceGatheringState);
        Random random = new Random();
        for (int index = 0; index < SECTIONS; index++) {
            IceCandidate candidate = new IceCandidate(String.valueOf(index), index,
                    "candidate:" + (1000000000L + random.nextInt(999999999)) + " 1 udp 2122260223 127.0.0.1 "
                            + (40000 + random.nextInt(20000)) + " typ host generation 0 ufrag " + iceUfrag + " network-id 1");
            localCandidates.add(candidate);
            observer.onIceCandidate(candidate);
        }
        iceGatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(iceGatheringState);
    }

    private void advanceIce() {
        if (localDescription == null || remoteDescription == null || signalingState == SignalingState.CLOSED) return;
        if (iceConnectionState == IceConnectionState.NEW) {
            iceConnectionState = IceConnectionState.CHECKING;
            observer.onIceConnectionChange(iceConnectionState);
        }
        if (iceConnectionState == IceConnectionState.CHECKING && !remoteCandidates.isEmpty()) {
            iceConnectionState = IceConnectionState.CONNECTED;
            observer.onIceConnectionReceivingChange(true);
            observer.onIceConnectionChange(iceConnectionState);
        }
    }

    /**
     * Codecs are fixed to opus and VP8 whatever encoder and decoder factories the factory was
     * given, and the text lacks the ice-pwd and fingerprint lines a real description carries.
     */
    private String buildSdp() {
        boolean sendsAudio = false;
        boolean sendsVideo = false;
        for (MediaStream stream : localStreams) {
            sendsAudio |= !stream.audioTracks.isEmpty();
            sendsVideo |= !stream.videoTracks.isEmpty();
        }
        long sessionId = nextSessionId.incrementAndGet();
        return "v=0\r\n"
                + "o=- " + sessionId + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0 1\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + iceUfrag + "\r\n"
                + "a=mid:0\r\n"
                + (sendsAudio ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "m=video 9 UDP/TLS/RTP/SAVPF 96\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=ice-ufrag:" + iceUfrag + "\r\n"
                + "a=mid:1\r\n"
                + (sendsVideo ? "a=sendrecv\r\n" : "a=recvonly\r\n")
                + "a=rtpmap:96 VP8/90000\r\n";
    }

    private static RTCStats candidateStats(long now, String type, String id, IceCandidate candidate) {
        // The real candidate entries carry members such as address, port, protocol and
        // candidateType; this stub puts the raw SDP fields instead.
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("sdpMid", candidate.sdpMid);
        members.put("sdpMLineIndex", candidate.sdpMLineIndex);
        members.put("candidate", candidate.sdp);
        return new RTCStats(now, type, id, members);
    }

    private static String randomToken(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(chars.charAt(random.nextInt(chars.length())));
        return token.toString();
    }

    // Queues work on the signalling thread; an exception thrown by the app's observer is printed
    // and the thread goes on.
    private void post(Runnable work) {
        try {
            factory.signalingThread.execute(() -> {
                try {
                    work.run();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The factory was disposed.
        }
    }

    // Runs work on the signalling thread after what is queued there and waits for it, as the real
    // engine's blocking calls do.
    private <T> T call(Callable<T> work, T fallback) {
        try {
            if (factory.onSignalingThread()) return work.call();
            Future<T> future = factory.signalingThread.submit(work);
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return fallback;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        } catch (RejectedExecutionException e) {
            return fallback;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
