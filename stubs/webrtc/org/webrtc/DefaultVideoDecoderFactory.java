// Stand-in for the WebRTC Android library (no native code): decodes nothing.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context context) {}
}
