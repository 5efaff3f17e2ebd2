// Stand-in for the WebRTC Android library (no native code): no texture; just a disposable handle.
package org.webrtc;

public class SurfaceTextureHelper {
    public final String threadName;
    public boolean disposed;

    private SurfaceTextureHelper(String threadName) { this.threadName = threadName; }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() { disposed = true; }
}
