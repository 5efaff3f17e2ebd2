// Stand-in for the WebRTC Android library (no native code): opens no camera; startCapture reports opening and started, then
// hands over one ref-counted frame rotated by the camera's SENSOR_ORIENTATION.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Runs startCapture's callbacks synchronously on the caller's thread, whereas the library opens
 * the camera and reports on its own camera thread.
 */
public class Camera2Capturer implements CameraVideoCapturer {
    private final CameraManager manager;
    public final CameraEventsHandler events;
    public String cameraName;
    public SurfaceTextureHelper surfaceTextureHelper;
    public CapturerObserver observer;
    public int width, height, framerate;
    public boolean capturing, disposed;
    public FrameBuffer lastBuffer;

    public Camera2Capturer(Context context, String cameraName, CameraEventsHandler events) {
        this.manager = context.getSystemService(CameraManager.class);
        this.cameraName = cameraName;
        this.events = events;
    }

    @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
        this.surfaceTextureHelper = helper;
        this.observer = observer;
    }

    @Override public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        capturing = true;
        events.onCameraOpening(cameraName);
        observer.onCapturerStarted(true);
        Integer orientation = Camera2Enumerator.get(manager, cameraName, CameraCharacteristics.SENSOR_ORIENTATION);
        lastBuffer = new FrameBuffer(width, height);
        VideoFrame frame = new VideoFrame(lastBuffer, orientation == null ? 0 : orientation, System.nanoTime());
        observer.onFrameCaptured(frame);
        frame.release();
    }

    /**
     * Only stores the values; the library restarts capture in the new format.
     */
    @Override public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    /**
     * Only clears the flag; the library also closes the camera session and calls onCapturerStopped
     * on the observer.
     */
    @Override public void stopCapture() throws InterruptedException { capturing = false; }

    @Override public void dispose() {
        capturing = false;
        disposed = true;
    }

    @Override public void switchCamera(CameraSwitchHandler handler) {
        boolean front = Camera2Enumerator.facing(manager, cameraName) == CameraCharacteristics.LENS_FACING_FRONT;
        int wanted = front ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;
        try {
            for (String id : manager.getCameraIdList()) {
                if (Camera2Enumerator.facing(manager, id) == wanted) {
                    cameraName = id;
                    handler.onCameraSwitchDone(!front);
                    return;
                }
            }
        } catch (Exception ignored) {
        }
        handler.onCameraSwitchError("No camera facing the other way");
    }

    /** Ref-counted empty frame buffer; refCount reaches 0 once every holder released it. */
    public static class FrameBuffer implements VideoFrame.I420Buffer {
        public final int width, height;
        public int refCount = 1;

        public FrameBuffer(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override public int getWidth() { return width; }

        @Override public int getHeight() { return height; }

        @Override public synchronized void retain() { refCount++; }

        @Override public synchronized void release() { refCount--; }
    }
}
