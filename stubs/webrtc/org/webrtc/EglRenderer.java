// Stand-in for the WebRTC Android library (no native code): only the two static helpers the app's RtcTask names; they just
// count the latch down.
package org.webrtc;

import java.util.concurrent.CountDownLatch;

public class EglRenderer {
    public interface FrameListener {}

    public interface RenderListener {}

    public static void f(EglRenderer renderer, CountDownLatch latch, FrameListener listener) { latch.countDown(); }

    public static void b(EglRenderer renderer, CountDownLatch latch, RenderListener listener) { latch.countDown(); }
}
