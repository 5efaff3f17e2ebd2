// Stand-in for the WebRTC Android library (no native code): creates plain in-memory peer connections, sources and tracks.
package org.webrtc;

import android.content.Context;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Builds factories without checking that initialize ran, which the library enforces by throwing;
 * the sources passed to createVideoTrack and createAudioTrack are ignored.
 */
public class PeerConnectionFactory {
    public static boolean initialized;
    public JavaAudioDeviceModule audioDeviceModule;
    public DefaultVideoEncoderFactory encoderFactory;
    public DefaultVideoDecoderFactory decoderFactory;
    public boolean disposed;

    public static void initialize(InitializationOptions options) { initialized = true; }

    public static Builder builder() { return new Builder(); }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(config, observer);
    }

    public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

    public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

    public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }

    public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

    public void dispose() { disposed = true; }

    public static class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static class Builder {
        private final PeerConnectionFactory factory = new PeerConnectionFactory();

        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) { factory.audioDeviceModule = module; return this; }

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory f) { factory.encoderFactory = f; return this; }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory f) { factory.decoderFactory = f; return this; }

        public PeerConnectionFactory createPeerConnectionFactory() { return factory; }
    }
}
