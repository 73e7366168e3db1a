/* Stand-in for the WebRTC media engine (org.webrtc), not the real thing: plain Java that lets the call screens run without a device, see README. */
package org.webrtc;

import android.content.Context;

import java.util.Arrays;

/**
 * Plays a device with one front and one back camera. A capturer, once started, reports itself
 * started and hands one frame of the asked size to its observer; stopping reports it stopped.
 */
public class Camera1Enumerator implements CameraEnumerator {
    private static final String[] DEVICE_NAMES = {
            "Camera 0, Facing back, Orientation 90",
            "Camera 1, Facing front, Orientation 270"
    };

    private final boolean captureToTexture;

    public Camera1Enumerator() {
        this(true);
    }

    /**
     * captureToTexture is only stored; unlike WebRTC, where it chooses texture or byte-buffer
     * frames, nothing here reads it.
     */
    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        return DEVICE_NAMES.clone();
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return known(deviceName) && deviceName.contains("Facing front");
    }

    @Override
    public boolean isBackFacing(String deviceName) {
        return known(deviceName) && deviceName.contains("Facing back");
    }

    @Override
    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // An unknown name gives null here, unlike WebRTC, whose capturer throws
        // IllegalArgumentException for a name that matches no camera.
        if (!known(deviceName)) return null;
        return new StandInCameraCapturer(deviceName, eventsHandler);
    }

    private static boolean known(String deviceName) {
        return Arrays.asList(DEVICE_NAMES).contains(deviceName);
    }

    private static final class StandInCameraCapturer implements CameraVideoCapturer {
        private String deviceName;
        private final CameraEventsHandler eventsHandler;
        private CapturerObserver observer;
        private boolean capturing;
        private boolean disposed;
        private int width;
        private int height;

        StandInCameraCapturer(String deviceName, CameraEventsHandler eventsHandler) {
            this.deviceName = deviceName;
            this.eventsHandler = eventsHandler;
        }

        @Override
        public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
            if (capturerObserver == null) throw new RuntimeException("capturerObserver not set.");
            if (surfaceTextureHelper == null) throw new RuntimeException("surfaceTextureHelper not set.");
            this.observer = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            CapturerObserver target;
            synchronized (this) {
                if (disposed) throw new RuntimeException("capturer is disposed.");
                if (observer == null) throw new RuntimeException("CameraCapturer must be initialized before calling startCapture.");
                if (capturing) return;
                capturing = true;
                this.width = width;
                this.height = height;
                target = observer;
            }
            if (eventsHandler != null) eventsHandler.onCameraOpening(deviceName);
            target.onCapturerStarted(true);
            target.onFrameCaptured(new VideoFrame(width, height, 0, System.nanoTime()));
            if (eventsHandler != null) eventsHandler.onFirstFrameAvailable();
        }

        @Override
        public void stopCapture() {
            CapturerObserver target;
            synchronized (this) {
                if (!capturing) return;
                capturing = false;
                target = observer;
            }
            target.onCapturerStopped();
            if (eventsHandler != null) eventsHandler.onCameraClosed();
        }

        /**
         * Only stores the new size, unlike WebRTC, which restarts capture with the new format.
         */
        @Override
        public synchronized void changeCaptureFormat(int width, int height, int framerate) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void dispose() {
            stopCapture();
            synchronized (this) {
                disposed = true;
            }
        }

        @Override
        public boolean isScreencast() {
            return false;
        }

        /**
         * Switches at once on the calling thread and reports done, unlike WebRTC, which switches
         * asynchronously on its camera thread.
         */
        @Override
        public void switchCamera(CameraSwitchHandler switchEventsHandler) {
            boolean front;
            synchronized (this) {
                deviceName = deviceName.equals(DEVICE_NAMES[0]) ? DEVICE_NAMES[1] : DEVICE_NAMES[0];
                front = deviceName.contains("Facing front");
            }
            if (switchEventsHandler != null) switchEventsHandler.onCameraSwitchDone(front);
        }
    }
}
