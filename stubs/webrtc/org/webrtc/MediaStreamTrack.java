// Stand-in for the WebRTC Android library (no native code): a track with an id and a kind ("video"/"audio").
package org.webrtc;

public class MediaStreamTrack {
    private final String id, kind;
    public boolean disposed;

    protected MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() { return id; }

    public String kind() { return kind; }

    public void dispose() { disposed = true; }
}
