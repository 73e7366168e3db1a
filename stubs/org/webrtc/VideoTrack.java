/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands frames to its sinks while enabled. A remote track (one that the stand-in peer connection
 * makes for the far side) shows one frame to each sink as soon as it is added.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final boolean remote;

    VideoTrack(String id, boolean remote) {
        super(id, VIDEO_TRACK_KIND);
        this.remote = remote;
    }

    public void addSink(VideoSink sink) {
        if (sink == null) throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        checkExists();
        if (!sinks.contains(sink)) {
            sinks.add(sink);
            if (remote && enabled()) sink.onFrame(new VideoFrame(640, 480, 0, System.nanoTime()));
        }
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    void deliverFrame(VideoFrame frame) {
        if (isDisposed() || !enabled()) return;
        for (VideoSink sink : sinks) sink.onFrame(frame);
    }

    @Override
    public void dispose() {
        sinks.clear();
        super.dispose();
    }
}
