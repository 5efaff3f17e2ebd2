package ui;

import com.weltania.app.MainActivity;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

import app.syvaria.stream.StreamController;

/**
 * Kind 1 shows a status line on the activity (target) with the line as argument. Kind 2 runs once
 * the PC's answer is set on the peer (target) of the controller (argument): candidates buffered
 * until then are added.
 */
public final class SessionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public SessionTask(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            ((MainActivity) target).update((String) argument);
            return;
        }
        PeerConnection peer = (PeerConnection) target;
        StreamController controller = (StreamController) argument;
        // A peer that has since been replaced gets nothing.
        if (peer != controller.peerConnection) return;
        controller.remoteDescriptionSet = true;
        for (IceCandidate candidate : controller.pendingCandidates) {
            peer.addIceCandidate(candidate);
        }
        controller.pendingCandidates.clear();
    }
}
