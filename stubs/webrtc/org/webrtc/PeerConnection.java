// Stand-in for the WebRTC Android library (no native code): records tracks and descriptions, writes a tiny offer, fakes one
// local host candidate and reports CONNECTED once an answer and a remote candidate are in.
// Observers are called synchronously on the calling thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Never calls onSignalingChange, onIceGatheringChange or onRenegotiationNeeded, which the library
 * raises as descriptions are set, candidates are gathered and tracks are added.
 */
public class PeerConnection {
    public static final String HOST_CANDIDATE = "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host";

    public final RTCConfiguration config;
    public final Observer observer;
    public final List<RtpSender> senders = new ArrayList<>();
    public final List<IceCandidate> remoteCandidates = new ArrayList<>();
    public SessionDescription localDescription, remoteDescription;
    public boolean audioRecording = true, connected, closed, disposed;

    public PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds);
        senders.add(sender);
        return sender;
    }

    /**
     * Ignores the constraints and writes no ICE credentials, fingerprint or codec lines, unlike
     * the library's offer.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (int i = 0; i < senders.size(); i++) {
            RtpSender s = senders.get(i);
            String kind = s.track.kind();
            sdp.append("m=").append(kind).append(kind.equals("video") ? " 9 UDP/TLS/RTP/SAVPF 96" : " 9 UDP/TLS/RTP/SAVPF 111")
                    .append("\r\na=mid:").append(i)
                    .append("\r\na=msid:").append(s.streamIds.isEmpty() ? "-" : s.streamIds.get(0)).append(' ').append(s.track.id())
                    .append("\r\na=sendonly\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        if (!closed) observer.onIceCandidate(new IceCandidate("0", 0, HOST_CANDIDATE));
    }

    /**
     * Accepts any description without parsing it; the library reports a malformed one through
     * onSetFailure.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        maybeConnect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidates.add(candidate);
        maybeConnect();
        return true;
    }

    private void maybeConnect() {
        // Jumps straight to CONNECTED, skipping the CHECKING state the library reports first.
        if (connected || closed || remoteDescription == null || remoteCandidates.isEmpty()) return;
        connected = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    public void setAudioRecording(boolean recording) { audioRecording = recording; }

    public void close() { closed = true; }

    public void dispose() { closed = true; disposed = true; }

    public static class IceServer {}

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public BundlePolicy bundlePolicy;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    public enum SdpSemantics { UNIFIED_PLAN }

    public enum BundlePolicy { MAXBUNDLE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState state);

        void onIceConnectionChange(IceConnectionState state);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState state);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel channel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] streams);
    }
}
