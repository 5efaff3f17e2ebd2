/*
 * Builds, once at class load, an array indexed by ICE connection state ordinal. It gives 1 for
 * CONNECTED, 2 for COMPLETED, 3 for FAILED, 4 for DISCONNECTED and 0 for every other state, so a
 * switch can branch on small fixed numbers.
 */
package app.syvaria.stream;

import org.webrtc.PeerConnection;

/** Ordinal lookup used by switches over ICE connection states. */
public abstract class IceStateMap {
    public static final int[] $SwitchMap$org$webrtc$PeerConnection$IceConnectionState;

    static {
        int[] map = new int[PeerConnection.IceConnectionState.values().length];
        // Each entry sits in its own try, so a state missing at runtime only leaves its slot at 0
        // and the other entries still fill.
        try {
            map[PeerConnection.IceConnectionState.CONNECTED.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[PeerConnection.IceConnectionState.COMPLETED.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[PeerConnection.IceConnectionState.FAILED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {}
        try {
            map[PeerConnection.IceConnectionState.DISCONNECTED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {}
        $SwitchMap$org$webrtc$PeerConnection$IceConnectionState = map;
    }
}
