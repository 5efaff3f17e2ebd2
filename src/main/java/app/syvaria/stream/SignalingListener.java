package app.syvaria.stream;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Hands the signalling socket's events to the controller's handler, with the socket they came
 * from, so that events of a replaced socket can be told apart.
 */
public final class SignalingListener extends WebSocketListener {
    public final StreamController controller;

    public SignalingListener(StreamController controller) {
        this.controller = controller;
    }

    @Override
    public final void onMessage(WebSocket socket, String text) {
        controller.handler.post(new SignalingAction(controller, socket, text, 1));
    }

    @Override
    public final void onClosing(WebSocket socket, int code, String reason) {
        controller.handler.post(new SignalingAction(controller, socket, reason, 0));
    }

    @Override
    public final void onFailure(WebSocket socket, Throwable error, Response response) {
        Exception exception = error instanceof Exception ? (Exception) error : new Exception(error);
        controller.handler.post(new ConnectionLostAction(controller, socket, response, exception));
    }
}
