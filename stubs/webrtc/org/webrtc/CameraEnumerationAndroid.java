// Stand-in for the WebRTC Android library (no native code): capture format description.
package org.webrtc;

public class CameraEnumerationAndroid {
    public static class CaptureFormat {
        public final int width, height;
        public final FramerateRange framerate;

        public CaptureFormat(int width, int height, int minFramerate, int maxFramerate) {
            this.width = width;
            this.height = height;
            this.framerate = new FramerateRange(minFramerate, maxFramerate);
        }

        /** Frame rates in thousandths of a frame per second (30 fps = 30000). */
        public static class FramerateRange {
            public int min, max;

            public FramerateRange(int min, int max) {
                this.min = min;
                this.max = max;
            }
        }
    }
}
