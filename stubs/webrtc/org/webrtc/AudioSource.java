// Stand-in for the WebRTC Android library (no native code): an audio source that produces nothing.
package org.webrtc;

public class AudioSource {
    public boolean disposed;

    public void dispose() { disposed = true; }
}
