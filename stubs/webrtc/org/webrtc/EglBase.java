// Stand-in for the WebRTC Android library (no native code): no GL; only a handle to pass around.
package org.webrtc;

public class EglBase {
    public final Context context = new Context();
    public boolean released;

    public static EglBase create() { return new EglBase(); }

    public Context getEglBaseContext() { return context; }

    public void release() { released = true; }

    public static class Context {}
}
