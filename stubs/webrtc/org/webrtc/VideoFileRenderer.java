// Stand-in for the WebRTC Android library (no native code): only the static helper the app's RtcTask names; it releases the frame.
package org.webrtc;

public class VideoFileRenderer {
    public static void d(VideoFileRenderer renderer, VideoFrame.I420Buffer buffer, VideoFrame frame) { frame.release(); }
}
