// Stand-in for the WebRTC Android library (no native code): lists cameras and their facing from the system CameraManager
// (Robolectric: ShadowCameraManager.addCamera) and offers 1920x1080 at each advertised fps range.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads camera ids and facing from the system CameraManager, as the library does, but offers a
 * fixed 1920x1080 for each fps range instead of the camera's real output sizes.
 */
public class Camera2Enumerator {
    private final Context context;
    private final CameraManager manager;

    public Camera2Enumerator(Context context) {
        this.context = context;
        this.manager = context.getSystemService(CameraManager.class);
    }

    public String[] getDeviceNames() {
        try {
            return manager.getCameraIdList();
        } catch (Exception e) {
            return new String[0];
        }
    }

    public boolean isFrontFacing(String name) { return facing(manager, name) == CameraCharacteristics.LENS_FACING_FRONT; }

    public boolean isBackFacing(String name) { return facing(manager, name) == CameraCharacteristics.LENS_FACING_BACK; }

    public List<CameraEnumerationAndroid.CaptureFormat> getSupportedFormats(String name) {
        List<CameraEnumerationAndroid.CaptureFormat> formats = new ArrayList<>();
        Range<Integer>[] ranges = get(manager, name, CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
        if (ranges != null) {
            for (Range<Integer> r : ranges) {
                formats.add(new CameraEnumerationAndroid.CaptureFormat(1920, 1080, r.getLower() * 1000, r.getUpper() * 1000));
            }
        }
        return formats;
    }

    public CameraVideoCapturer createCapturer(String name, CameraVideoCapturer.CameraEventsHandler events) {
        return new Camera2Capturer(context, name, events);
    }

    static <T> T get(CameraManager manager, String name, CameraCharacteristics.Key<T> key) {
        try {
            return manager.getCameraCharacteristics(name).get(key);
        } catch (Exception e) {
            return null;
        }
    }

    static int facing(CameraManager manager, String name) {
        Integer facing = get(manager, name, CameraCharacteristics.LENS_FACING);
        return facing == null ? -1 : facing;
    }
}
