/*
 * Runs delayed work on the controller. Kind 0 reopens the connection only while streaming is
 * wanted, retrying is enabled and the phone is still paired; any other kind calls connect with no
 * checks.
 */
package app.syvaria.stream;

public final class DeferredAction implements Runnable {
   public final int kind;
   public final StreamController controller;

   public DeferredAction(StreamController streamController, int kind) {
      this.kind = kind;
      this.controller = streamController;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            StreamController controller = this.controller;
            if (controller.wantStreaming && controller.retryEnabled && controller.paired) {
               controller.openConnection();
            }

            return;
         default:
            this.controller.connect();
            return;
      }
   }
}
