package tasks;

import org.webrtc.SurfaceViewRenderer;

import app.syvaria.stream.StreamController;

/** Kind 1: the camera switch is done; facing and the preview's mirror follow the new camera. */
public final class CameraSwitchDone implements Runnable {
    public final int kind;
    public final StreamController engine;
    public final boolean front;

    public CameraSwitchDone(StreamController engine, boolean front, int kind) {
        this.kind = kind;
        this.engine = engine;
        this.front = front;
    }

    @Override
    public final void run() {
        engine.frontFacing = front;
        SurfaceViewRenderer renderer = engine.renderer;
        if (renderer != null) renderer.setMirror(front);
        engine.publishState("");
    }
}
