/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<AudioTrack> audioTracks = new ArrayList<>();
    public final List<VideoTrack> videoTracks = new ArrayList<>();
    public final List<VideoTrack> preservedVideoTracks = new ArrayList<>();
    private final String id;
    private boolean disposed;

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(AudioTrack track) {
        checkExists();
        if (track == null || audioTracks.contains(track)) return false;
        return audioTracks.add(track);
    }

    public boolean addTrack(VideoTrack track) {
        checkExists();
        if (track == null || videoTracks.contains(track)) return false;
        return videoTracks.add(track);
    }

    /**
     * Unlike the real MediaStream, which throws once disposed, removeTrack and getId here skip
     * that check, and dispose leaves preservedVideoTracks filled where the real one empties it.
     */
    public boolean removeTrack(AudioTrack track) {
        return audioTracks.remove(track);
    }

    public boolean removeTrack(VideoTrack track) {
        return videoTracks.remove(track) | preservedVideoTracks.remove(track);
    }

    /** Disposes the tracks it still holds, then itself. */
    public void dispose() {
        checkExists();
        for (AudioTrack track : new ArrayList<>(audioTracks)) {
            removeTrack(track);
            track.dispose();
        }
        for (VideoTrack track : new ArrayList<>(videoTracks)) {
            removeTrack(track);
            track.dispose();
        }
        disposed = true;
    }

    private void checkExists() {
        if (disposed) throw new IllegalStateException("MediaStream has been disposed.");
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
