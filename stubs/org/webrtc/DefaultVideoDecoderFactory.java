/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return new VideoCodecInfo[]{new VideoCodecInfo("VP8"), new VideoCodecInfo("VP9"), new VideoCodecInfo("H264")};
    }
}
