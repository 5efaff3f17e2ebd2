/*
 * Runs one camera step on the controller, chosen by kind, when posted as a Runnable. Kinds 0 and 2
 * restart the stream and kind 1 stops it with a disconnect message; these three act only while
 * text still equals controller.sessionId, so a task left from an older session does nothing. Kind
 * 3 shows text as the reason a camera switch failed.
 */
package app.syvaria.stream;

import java.util.Objects;

public final class CameraAction implements Runnable {
   public final int kind;
   public final String text;
   public final StreamController controller;

   public CameraAction(String text, StreamController streamController, int kind) {
      this.kind = kind;
      this.text = text;
      this.controller = streamController;
   }

   /**
    * Sets kind 3, so text becomes part of the status message instead of being compared as a
    * session id.
    */
   public CameraAction(StreamController streamController, String text) {
      this.kind = 3;
      this.controller = streamController;
      this.text = text;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            String sid = this.text;
            StreamController controller = this.controller;
            // text must be non-null here, and the restart also needs wantStreaming; kind 2 checks
            // the same things because RtcTask posts it with a delay and the state can change
            // before it runs.
            if (sid.equals(controller.sessionId) && controller.wantStreaming) {
               controller.restartStream();
            }
            break;
         }
         case 1: {
            String sid = this.text;
            StreamController controller = this.controller;
            // Objects.equals accepts nulls, so a null id matches a null controller.sessionId.
            if (Objects.equals(sid, controller.sessionId)) {
               controller.stopWithMessage("Camera disconnected");
            }
            break;
         }
         case 2: {
            String sid = this.text;
            StreamController controller = this.controller;
            if (sid.equals(controller.sessionId) && controller.wantStreaming) {
               controller.restartStream();
            }
            break;
         }
         default: {
            String detail = this.text;
            StreamController controller = this.controller;
            String status = "Cannot switch camera: " + detail;
            controller.publishState(status);
         }
      }
   }
}
