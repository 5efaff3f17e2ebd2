/*
 * Observes the two steps of making a local offer, and kind tells them apart. Kind 1 watches offer
 * creation on a peer; if the session is unchanged, it sets the offer as the local description with
 * a new kind 0 callback. Kind 0 watches that step and posts either the send of the offer or a
 * "Cannot prepare offer" stop. A failed creation posts a "Cannot create offer" stop.
 */
package app.syvaria.stream;

import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import app.syvaria.rtc.SdpObserverBase;

public final class SdpCallback extends SdpObserverBase {
   public final int kind;
   public final String sessionId;
   public final StreamController owner;
   public final Object description;

   /**
    * Kind 0 keeps the created description so it can be sent once setting it succeeds.
    */
   public SdpCallback(StreamController controller, String sessionId, SessionDescription localDescription) {
      this.kind = 0;
      this.owner = controller;
      this.sessionId = sessionId;
      this.description = localDescription;
   }

   /**
    * Kind 1 keeps the peer so the created offer can be set on it.
    */
   public SdpCallback(String sessionId, StreamController controller, PeerConnection peer) {
      this.kind = 1;
      this.sessionId = sessionId;
      this.owner = controller;
      this.description = peer;
   }

   @Override
   public void onCreateSuccess(SessionDescription sdp) {
      switch (this.kind) {
         case 1:
            StreamController controller = this.owner;
            String sessionId = this.sessionId;
            // Only apply the offer if the session has not changed meanwhile.
            if (sessionId.equals(controller.sessionId)) {
               ((PeerConnection)this.description).setLocalDescription(new SdpCallback(controller, sessionId, sdp), sdp);
            }
            break;
         default:
            // Kind 0 leaves create results to the base observer.
            super.onCreateSuccess(sdp);
      }
   }

   @Override
   public void onSetSuccess() {
      switch (this.kind) {
         case 0:
            StreamController controller = this.owner;
            SessionDescription localDescription = (SessionDescription)this.description;
            // Posting moves the send onto the controller's handler, where RtcTask kind 1 checks
            // the session again before sending.
            controller.handler.post(new RtcTask(this.sessionId, controller, localDescription, 1));
            break;
         default:
      }
   }

   @Override
   public void onSetFailure(String detail) {
      switch (this.kind) {
         case 0:
            StreamController controller = this.owner;
            controller.handler.post(new CameraErrorAction(this.sessionId, controller, detail, 3));
            break;
         default:
      }
   }

   @Override
   public void onCreateFailure(String detail) {
      switch (this.kind) {
         case 1:
            StreamController controller = this.owner;
            controller.handler.post(new CameraErrorAction(this.sessionId, controller, detail, 2));
            break;
         default:
      }
   }
}
