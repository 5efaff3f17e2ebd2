/*
 * Receives callbacks from one WebRTC peer connection and passes on only new ICE candidates and ICE
 * connection state changes. Each is sent to the engine as an RtcTask posted to the engine's
 * handler, and each task carries the session id given at construction. Every other callback is an
 * empty no-op.
 */
package app.syvaria.stream;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * Forwards the peer connection callbacks that matter to the engine's handler thread.
 * WebRTC may invoke these methods from signaling or network threads.
 */
public final class PeerObserver implements PeerConnection.Observer {
    public final StreamController engine;
    public final String sessionId;

    public PeerObserver(StreamController engine, String sessionId) {
        this.engine = engine;
        this.sessionId = sessionId;
    }

    @Override
    public final void onAddStream(MediaStream stream) {}

    @Override
    public final void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {}

    @Override
    public final void onDataChannel(DataChannel channel) {}

    @Override
    public final void onIceCandidate(IceCandidate candidate) {
        StreamController engine = this.engine;
        // Kind 3 marks a new local candidate; the task runs later on the handler thread, not
        // inside this callback.
        engine.handler.post(new RtcTask(sessionId, engine, candidate, 3));
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] candidates) {}

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        StreamController engine = this.engine;
        // Kind 2 marks a state change. Posting to the one handler queue keeps state updates in the
        // order they arrived.
        engine.handler.post(new RtcTask(sessionId, engine, state, 2));
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean receiving) {}

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState state) {}

    @Override
    public final void onRemoveStream(MediaStream stream) {}

    @Override
    public final void onRenegotiationNeeded() {}

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState state) {}
}
