// Stand-in for the WebRTC Android library (no native code): no audio device; keeps its flags readable.
package org.webrtc.audio;

import android.content.Context;

/**
 * Hardware flags default to false; the library's builder enables them wherever the device supports
 * them.
 */
public class JavaAudioDeviceModule {
    public final boolean hardwareAcousticEchoCanceler, hardwareNoiseSuppressor;
    public boolean microphoneMute, released;

    JavaAudioDeviceModule(boolean aec, boolean ns) {
        hardwareAcousticEchoCanceler = aec;
        hardwareNoiseSuppressor = ns;
    }

    public static Builder builder(Context context) { return new Builder(); }

    public void setMicrophoneMute(boolean mute) { microphoneMute = mute; }

    public boolean isMicrophoneMuted() { return microphoneMute; }

    public void release() { released = true; }

    public static class Builder {
        private boolean aec, ns;

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) { aec = use; return this; }

        public Builder setUseHardwareNoiseSuppressor(boolean use) { ns = use; return this; }

        public JavaAudioDeviceModule createAudioDeviceModule() { return new JavaAudioDeviceModule(aec, ns); }
    }
}
