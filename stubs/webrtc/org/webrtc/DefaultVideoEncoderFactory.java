// Stand-in for the WebRTC Android library (no native code): holds its settings, encodes nothing.
package org.webrtc;

public class DefaultVideoEncoderFactory {
    public final boolean enableIntelVp8Encoder, enableH264HighProfile;

    public DefaultVideoEncoderFactory(EglBase.Context context, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        this.enableIntelVp8Encoder = enableIntelVp8Encoder;
        this.enableH264HighProfile = enableH264HighProfile;
    }
}
