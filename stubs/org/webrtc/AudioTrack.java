/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    private volatile double volume = 1.0;

    AudioTrack(String id) {
        super(id, AUDIO_TRACK_KIND);
    }

    /** Volume from 0 to 10. */
    public void setVolume(double volume) {
        checkExists();
        this.volume = volume;
    }

    public double getVolume() {
        return volume;
    }
}
