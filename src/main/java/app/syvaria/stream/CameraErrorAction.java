/*
 * Stops the stream with a message that names the failure, but only if sessionId still equals
 * controller.sessionId, so errors from an earlier session are dropped. Kind picks the prefix: 0
 * for a camera error and 1 for a stalled camera, both posted by the camera events adapter; 2 for a
 * failed offer creation and 3 for a failed offer preparation, both posted by SdpCallback.
 */
package app.syvaria.stream;

import java.util.Objects;

public final class CameraErrorAction implements Runnable {
   public final int kind;
   public final String sessionId;
   public final StreamController controller;
   public final String error;

   public CameraErrorAction(String sessionId, StreamController streamController, String error, int kind) {
      this.kind = kind;
      this.sessionId = sessionId;
      this.controller = streamController;
      this.error = error;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            String sid = this.sessionId;
            StreamController controller = this.controller;
            String error = this.error;
            // Objects.equals accepts a null id on either side, and two nulls count as the same
            // session.
            if (Objects.equals(sid, controller.sessionId)) {
               controller.stopWithMessage("Camera error: " + error);
            }
            break;
         }
         case 1: {
            String sid = this.sessionId;
            StreamController controller = this.controller;
            String error = this.error;
            if (Objects.equals(sid, controller.sessionId)) {
               controller.stopWithMessage("Camera stalled: " + error);
            }
            break;
         }
         case 2: {
            String sid = this.sessionId;
            StreamController controller = this.controller;
            String error = this.error;
            if (Objects.equals(sid, controller.sessionId)) {
               controller.stopWithMessage("Cannot create offer: " + error);
            }
            break;
         }
         // Kind 3 lands here, and so does any other value outside 0 to 2.
         default: {
            String sid = this.sessionId;
            StreamController controller = this.controller;
            String error = this.error;
            if (Objects.equals(sid, controller.sessionId)) {
               controller.stopWithMessage("Cannot prepare offer: " + error);
            }
         }
      }
   }
}
