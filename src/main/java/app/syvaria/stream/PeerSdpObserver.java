/*
 * Reports the result of setting a description on one peer connection by posting a task to the
 * controller's handler. A failure stops the stream with "Cannot apply PC answer", but only if that
 * peer is still the controller's current one.
 */
package app.syvaria.stream;

import org.webrtc.PeerConnection;

import app.syvaria.rtc.SdpObserverBase;
import ui.SessionTask;

public final class PeerSdpObserver extends SdpObserverBase {
   public final StreamController owner;
   public final PeerConnection peer;

   public PeerSdpObserver(StreamController owner, PeerConnection peer) {
      super();
      this.owner = owner;
      this.peer = peer;
   }

   @Override
   public void onSetSuccess() {
      StreamController owner = this.owner;
      owner.handler.post(new SessionTask(this.peer, owner, 2));
   }

   @Override
   public void onSetFailure(String detail) {
      StreamController owner = this.owner;
      owner.handler.post(new RtcTask(this.peer, owner, detail, 0));
   }
}
