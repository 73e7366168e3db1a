/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes sources, tracks, streams and peer connections. Like the real factory it must follow
 * initialize(). Every peer connection of one factory reports to its observers on the factory's
 * one signalling thread, never on the caller's.
 */
public class PeerConnectionFactory {
    private static volatile boolean initialized;

    private final Options options;
    private final VideoEncoderFactory encoderFactory;
    private final VideoDecoderFactory decoderFactory;
    final ExecutorService signalingThread;
    private Thread signalingThreadRef;

    public static class InitializationOptions {
        final Context applicationContext;
        final String fieldTrials;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, String fieldTrials, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.fieldTrials = fieldTrials;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private String fieldTrials = "";
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            /**
             * The name is ignored here; the real builder uses it to load the native library.
             */
            public Builder setNativeLibraryName(String nativeLibraryName) {
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, fieldTrials, enableInternalTracer);
            }
        }
    }

    /**
     * None of these options has any effect here; the real factory applies them to its network
     * handling.
     */
    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class Builder {
        private Options options;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (!initialized) {
                throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory(options, videoEncoderFactory, videoDecoderFactory);
        }
    }

    public static void initialize(InitializationOptions options) {
        if (options == null || options.applicationContext == null) {
            throw new IllegalArgumentException("applicationContext is null");
        }
        // Field trials and the tracer flag are kept but never applied, unlike the real initialize.
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    private PeerConnectionFactory(Options options, VideoEncoderFactory encoderFactory, VideoDecoderFactory decoderFactory) {
        this.options = options;
        // The codec factories are kept but unused: peer connections here always offer opus and
        // VP8.
        this.encoderFactory = encoderFactory;
        this.decoderFactory = decoderFactory;
        this.signalingThread = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "signaling_thread");
            thread.setDaemon(true);
            signalingThreadRef = thread;
            return thread;
        });
    }

    boolean onSignalingThread() {
        return Thread.currentThread() == signalingThreadRef;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        if (rtcConfig == null || observer == null) return null;
        return new PeerConnection(this, rtcConfig, observer);
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public VideoSource createVideoSource(boolean isScreencast) {
        return new VideoSource(isScreencast);
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id, false);
        if (source != null) source.addTrack(track);
        return track;
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    /**
     * The source is ignored and the track is tied to nothing, while the real factory builds the
     * track from that source.
     */
    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public void dispose() {
        signalingThread.shutdown();
    }
}
