/*
 * Applies a socket event on the controller, but only while the given socket is still
 * controller.socket, so events from a replaced socket are dropped. Kind 0 treats text as the
 * reason the socket went away and then either stops or retries. Any other kind parses text as a
 * JSON message and hands it to handleMessage.
 */
package app.syvaria.stream;

import okhttp3.WebSocket;

import org.json.JSONObject;

public final class SignalingAction implements Runnable {
   public final int kind;
   public final StreamController controller;
   public final WebSocket socket;
   public final String text;

   public SignalingAction(StreamController streamController, WebSocket socket, String text, int kind) {
      this.kind = kind;
      this.controller = streamController;
      this.socket = socket;
      this.text = text;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            StreamController controller = this.controller;
            WebSocket socket = this.socket;
            String message = this.text;
            if (controller.socket == socket) {
               controller.socket = null;
               controller.paired = false;
               controller.releaseResources();
               // text must be non-null. Only the exact reason "Pairing reset" turns streaming off
               // without a retry; any other reason schedules a retry.
               if (message.equals("Pairing reset")) {
                  controller.wantStreaming = false;
                  Cancelable retry = controller.onStopped;
                  if (retry != null) {
                     retry.invoke();
                  }
                  controller.statusSink.accept("PC forgot this phone. Scan its new QR.");
               } else {
                  StreamController.scheduleRetry(controller, "PC disconnected");
               }
            }
            return;
         }
         default: {
            StreamController controller = this.controller;
            WebSocket socket = this.socket;
            String text = this.text;
            if (controller.socket == socket) {
               try {
                  StreamController.handleMessage(controller, new JSONObject(text));
               } catch (Exception error) {
                  controller.statusSink.accept("Protocol error: " + error.getMessage());
                  controller.stop();
               }
            }
         }
      }
   }
}
