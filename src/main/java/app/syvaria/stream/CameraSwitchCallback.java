package app.syvaria.stream;

import org.webrtc.CameraVideoCapturer;

import tasks.CameraSwitchDone;

/**
 * Relays camera switch results to the engine's handler thread. On success, the flag passed along
 * tells whether the front camera is now active.
 */
public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final RtcSession engine;

    public CameraSwitchCallback(RtcSession engine) {
        this.engine = engine;
    }

    @Override
    public final void onCameraSwitchDone(boolean frontCamera) {
        RtcSession engine = this.engine;
        engine.handler.post(new CameraSwitchDone(engine, frontCamera, 1));
    }

    @Override
    public final void onCameraSwitchError(String error) {
        RtcSession engine = this.engine;
        engine.handler.post(new CameraSwitchError(engine, error));
    }
}
