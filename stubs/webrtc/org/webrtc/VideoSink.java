// Stand-in for the WebRTC Android library (no native code): receives video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
