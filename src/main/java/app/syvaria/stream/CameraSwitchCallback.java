/*
 * Relays the result of a WebRTC camera switch to the stream controller. It does this by posting a
 * task to the controller's handler, so success or failure is handled on that handler's thread
 * rather than the capturer's.
 */
package app.syvaria.stream;

import org.webrtc.CameraVideoCapturer;

import tasks.CameraSwitchDone;

public final class CameraSwitchCallback implements CameraVideoCapturer.CameraSwitchHandler {
    public final StreamController engine;

    public CameraSwitchCallback(StreamController engine) {
        this.engine = engine;
    }

    @Override
    public final void onCameraSwitchDone(boolean frontCamera) {
        StreamController engine = this.engine;
        engine.handler.post(new CameraSwitchDone(engine, frontCamera, 1));
    }

    @Override
    public final void onCameraSwitchError(String error) {
        StreamController engine = this.engine;
        engine.handler.post(new CameraAction(engine, error));
    }
}
