// Stand-in for the WebRTC Android library (no native code): a plain SurfaceView that draws nothing and keeps its settings readable.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * Counts every frame, even before init or after release, where the library drops it.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public boolean initialized, hardwareScaler, mirror;
    public RendererCommon.ScalingType scalingType;
    public int frames, clears, releases;

    public SurfaceViewRenderer(Context context) { super(context); }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) { super(context, attrs); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) { initialized = true; }

    public void setEnableHardwareScaler(boolean enabled) { hardwareScaler = enabled; }

    public void setScalingType(RendererCommon.ScalingType type) { scalingType = type; }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void clearImage() { clears++; }

    public void release() {
        initialized = false;
        releases++;
    }

    @Override public void onFrame(VideoFrame frame) { frames++; }
}
