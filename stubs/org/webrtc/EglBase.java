/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

/**
 * The shared GL context of the renderers and codec factories. Nothing is drawn here, so the
 * context is only a token.
 */
public interface EglBase {
    interface Context {
        long getNativeEglContext();
    }

    Context getEglBaseContext();

    void release();

    static EglBase create() {
        return new EglBase() {
            private final Context context = () -> 1L;
            private boolean released;

            @Override
            public Context getEglBaseContext() {
                if (released) throw new RuntimeException("EglBase has been released");
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }
}
