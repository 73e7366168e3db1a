/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

/**
 * One picture, here only its size, rotation and time; no pixels.
 */
public class VideoFrame {
    private final int width;
    private final int height;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(int width, int height, int rotation, long timestampNs) {
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? width : height;
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? height : width;
    }

    public void release() {
    }
}
