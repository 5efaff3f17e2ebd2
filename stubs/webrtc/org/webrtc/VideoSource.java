// Stand-in for the WebRTC Android library (no native code): its capturer observer records what reached the source (last rotation, frame count).
package org.webrtc;

public class VideoSource {
    public final SourceObserver capturerObserver = new SourceObserver();
    public boolean disposed;

    public SourceObserver getCapturerObserver() { return capturerObserver; }

    public void dispose() { disposed = true; }

    public static class SourceObserver implements CapturerObserver {
        public boolean started;
        public int frames;
        public int lastRotation = -1;

        @Override public void onCapturerStarted(boolean success) { started = success; }

        @Override public void onCapturerStopped() { started = false; }

        @Override public void onFrameCaptured(VideoFrame frame) {
            frames++;
            lastRotation = frame.getRotation();
        }
    }
}
