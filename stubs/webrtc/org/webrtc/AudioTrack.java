// Stand-in for the WebRTC Android library (no native code): an audio track that carries nothing.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    public AudioTrack(String id) { super(id, "audio"); }
}
