package app.syvaria.stream;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.webrtc.CameraVideoCapturer;

/**
 * Forwards camera events to the controller's handler, tagged with the session that opened the
 * camera, so the events apply only while it equals controller.sessionId.
 */
public final class CameraEventsAdapter implements CameraVideoCapturer.CameraEventsHandler {
   public final String sessionId;
   public final StreamController owner;

   public CameraEventsAdapter(StreamController owner, String sessionId) {
      super();
      this.owner = owner;
      this.sessionId = sessionId;
   }

   @Override
   public void onCameraError(String error) {
      CameraErrorAction task = new CameraErrorAction(this.sessionId, this.owner, error, 0);
      this.owner.handler.post(task);
   }

   @Override
   public void onCameraDisconnected() {
      this.owner.handler.post(new CameraAction(this.sessionId, this.owner, 1));
   }

   @Override
   public void onCameraFreezed(String error) {
      CameraErrorAction task = new CameraErrorAction(this.sessionId, this.owner, error, 1);
      this.owner.handler.post(task);
   }

   @Override
   public void onCameraOpening(String name) {
      try {
         // Records sensor orientation and facing for the camera being opened, which the controller
         // reads later.
         CameraCharacteristics characteristics = this.owner.context.getSystemService(CameraManager.class).getCameraCharacteristics(name);
         StreamController controller = this.owner;
         Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
         int rotation;
         if (orientation != null) {
            rotation = orientation.intValue();
         } else {
            // Defaults to 90 when the characteristics report no sensor orientation.
            rotation = 90;
         }

         // The sensor orientation is written before facing is read, so a failure after this point
         // leaves the new orientation with the old facing flag.
         controller.sensorOrientation = rotation;
         Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
         controller = this.owner;
         boolean front;
         // LENS_FACING value 0 is LENS_FACING_FRONT. A missing value counts as not front-facing.
         if (lensFacing != null && lensFacing.intValue() == CameraCharacteristics.LENS_FACING_FRONT) {
            front = true;
         } else {
            front = false;
         }

         controller.frontFacing = front;
      } catch (Exception e) {
         // Keeps the previous values when the camera cannot be queried.
      }
   }

   @Override
   public void onFirstFrameAvailable() {
   }

   @Override
   public void onCameraClosed() {
   }
}
