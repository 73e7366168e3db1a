/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

/**
 * Keeps its enabled state. Like the real track, it may not be used after dispose.
 */
public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    public enum State {LIVE, ENDED}

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        checkExists();
        return id;
    }

    public String kind() {
        checkExists();
        return kind;
    }

    public boolean enabled() {
        checkExists();
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        checkExists();
        enabled = enable;
        return true;
    }

    public State state() {
        checkExists();
        return State.LIVE;
    }

    public void dispose() {
        checkExists();
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }

    void checkExists() {
        if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
    }
}
