/*
 * Handles a failed WebSocket, but only for the socket the controller still holds, so a failure on
 * a socket that was already replaced changes nothing. It detaches the socket and releases
 * resources. It then either gives up on a 401 or 403 response or schedules a retry.
 */
package app.syvaria.stream;

import okhttp3.Response;
import okhttp3.WebSocket;

public final class ConnectionLostAction implements Runnable {
   public final StreamController controller;
   public final WebSocket socket;
   public final Response response;
   public final Exception error;

   public ConnectionLostAction(StreamController streamController, WebSocket socket, Response response, Exception error) {
      this.controller = streamController;
      this.socket = socket;
      this.response = response;
      this.error = error;
   }

   @Override
   public final void run() {
      StreamController controller = this.controller;
      WebSocket socket = this.socket;
      Response response = this.response;
      Exception error = this.error;
      if (controller.socket == socket) {
         // Clearing paired also makes any pending DeferredAction of kind 0 skip openConnection.
         controller.socket = null;
         controller.paired = false;
         controller.releaseResources();
         // A null response never matches, so it always takes the retry path below.
         if (response != null && response.code() == 401 || response != null && response.code() == 403) {
            controller.wantStreaming = false;
            Cancelable retry = controller.onStopped;
            if (retry != null) {
               retry.invoke();
            }
            controller.statusSink.accept("Pairing rejected or expired. Scan a new QR on the PC.");
            return;
         }
         // error must be non-null here, because its message is read for the status text.
         StreamController.scheduleRetry(
            controller,
            "Connection lost: " + error.getMessage()
         );
      }
   }
}
