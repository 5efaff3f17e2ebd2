/*
 * Carries one WebRTC follow-up step as a Runnable; kind decides how the untyped target, context
 * and argument are cast and used. Kinds 0 to 3 act on the StreamController and first check that
 * their peer or session id is still current. Kind 0 stops on a failed answer, 1 sends the offer, 2
 * reacts to ICE connection state changes and 3 sends a local ICE candidate. Kinds 4, 5 and the
 * default pass their three values to static renderer methods.
 */
package app.syvaria.stream;

import android.os.Handler;

import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglRenderer;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

public final class RtcTask implements Runnable {
   public final int kind;
   public final Object target;
   public final Object context;
   public final Object argument;

   public RtcTask(Object target, Object context, Object argument, int kind) {
      this.kind = kind;
      this.target = target;
      this.context = context;
      this.argument = argument;
   }

   /**
    * This overload is chosen when the first argument is a String. It stores the session id as
    * argument and the value as target, the reverse of the parameter order.
    */
   public RtcTask(String sessionId, StreamController controller, Object value, int kind) {
      this.kind = kind;
      this.argument = sessionId;
      this.context = controller;
      this.target = value;
   }

   @Override
   public final void run() {
      try {
         switch (this.kind) {
            case 0: {
               PeerConnection peer = (PeerConnection) this.target;
               StreamController owner = (StreamController) this.context;
               String detail = (String) this.argument;
               // Compared by identity, so a failure reported for a peer that was already replaced
               // does nothing.
               if (peer == owner.peerConnection) {
                  owner.stopWithMessage("Cannot apply PC answer: " + detail);
               }
               return;
            }
            case 1: {
               StreamController owner = (StreamController) this.context;
               String sessionId = (String) this.argument;
               SessionDescription sdp = (SessionDescription) this.target;
               if (Objects.equals(sessionId, owner.sessionId)) {
                  // Builds the offer message from the session id and the local SDP text, then
                  // passes it to sendJson.
                  JSONObject message = new JSONObject()
                     .put("type", "offer")
                     .put("sid", sessionId)
                     .put("sdp", sdp.description);
                  owner.sendJson(message);
               }

               return;
            }
            case 2: {
               StreamController streamController = (StreamController) this.context;
               String sessionId = (String) this.argument;
               PeerConnection.IceConnectionState state = (PeerConnection.IceConnectionState) this.target;
               String currentSessionId = streamController.sessionId;
               Handler handler = streamController.handler;
               // sessionId must be non-null. Any state other than the four handled below, such as
               // CHECKING or CLOSED, changes nothing.
               if (sessionId.equals(currentSessionId)) {
                  if (state == PeerConnection.IceConnectionState.CONNECTED || state == PeerConnection.IceConnectionState.COMPLETED) {
                     Runnable restartTask = streamController.restartTask;
                     if (restartTask != null) {
                        // Cancelling the pending restart lets a connection that recovers within
                        // the delay keep running.
                        handler.removeCallbacks(restartTask);
                     }
                     streamController.restartTask = null;
                     streamController.publishState("");
                  } else if (state == PeerConnection.IceConnectionState.FAILED) {
                     // FAILED restarts at once, without the delay used for DISCONNECTED.
                     streamController.restartStream();
                  } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                     // Restart after five seconds unless the connection comes back first.
                     Runnable restartTask = streamController.restartTask;
                     if (restartTask != null) {
                        handler.removeCallbacks(restartTask);
                     }
                     // Cancelling first means this path has at most one delayed restart pending at
                     // a time; when the CameraAction of kind 2 fires, it checks the session id and
                     // wantStreaming again.
                     streamController.restartTask = new CameraAction(sessionId, streamController, 2);
                     handler.postDelayed(streamController.restartTask, 5000L);
                  }
               }
               return;
            }
            case 3: {
               StreamController streamController = (StreamController) this.context;
               String sessionId = (String) this.argument;
               IceCandidate iceCandidate = (IceCandidate) this.target;
               if (Objects.equals(sessionId, streamController.sessionId)) {
                  // Copies the candidate's SDP line, media id and line index into the message.
                  JSONObject message = new JSONObject()
                     .put("type", "ice")
                     .put("sid", sessionId)
                     .put("candidate", iceCandidate.sdp)
                     .put("sdpMid", iceCandidate.sdpMid)
                     .put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                  streamController.sendJson(message);
               }

               return;
            }
            case 4: {
               EglRenderer renderer = (EglRenderer) this.target;
               EglRenderer.FrameListener listener =
                  (EglRenderer.FrameListener) this.argument;
               // Passes the renderer, the latch held in context and the frame listener to
               // EglRenderer.f unchanged.
               EglRenderer.f(
                  renderer,
                  (CountDownLatch) this.context,
                  listener
               );
               return;
            }
            case 5: {
               EglRenderer renderer = (EglRenderer) this.target;
               EglRenderer.RenderListener listener =
                  (EglRenderer.RenderListener) this.argument;
               // Passes the renderer, the latch and the render listener to EglRenderer.b
               // unchanged.
               EglRenderer.b(
                  renderer,
                  (CountDownLatch) this.context,
                  listener
               );
               return;
            }
            default:
               // Here target, context and argument hold the renderer, the I420 buffer and the
               // frame.
               VideoFileRenderer.d(
                  (VideoFileRenderer) this.target,
                  (VideoFrame.I420Buffer) this.context,
                  (VideoFrame) this.argument
               );
         }
      } catch (JSONException e) {
         // JSONObject.put throws the checked JSONException; run cannot declare it, so it is
         // rethrown unchecked.
         throw rethrowUnchecked(e);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
