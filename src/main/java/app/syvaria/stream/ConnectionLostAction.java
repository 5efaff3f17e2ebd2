package app.syvaria.stream;

public final class ConnectionLostAction implements Runnable {
   public final StreamController controller;
   public final n0.f_2 socket;
   public final a0.v_2 response;
   public final Exception error;

   public ConnectionLostAction(StreamController streamController, n0.f_2 socket, a0.v_2 response, Exception exc) {
      this.controller = streamController;
      this.socket = socket;
      this.response = response;
      this.error = exc;
   }

   @Override
   public final void run() {
      StreamController controller = this.controller;
      n0.f_2 socket = this.socket;
      a0.v_2 response = this.response;
      Exception error = this.error;
      // Only the current socket's failure counts. Late callbacks from replaced sockets are
      // dropped.
      if (controller.socket == socket) {
         controller.socket = null;
         controller.paired = false;
         controller.releaseResources();
         // HTTP 401 or 403 means the pairing is refused. Retrying would not help, so streaming is
         // switched off and any pending retry is cancelled.
         if (response != null && response.d == 401 || response != null && response.d == 403) {
            controller.wantStreaming = false;
            Cancelable retry = controller.onStopped;
            if (retry != null) {
               retry.cancel();
            }
            controller.statusSink.report("Pairing rejected or expired. Scan a new QR on the PC.");
            return;
         }
         StreamController.disconnectWith(
            controller,
            "Connection lost: " + error.getMessage()
         );
      }
   }
}
