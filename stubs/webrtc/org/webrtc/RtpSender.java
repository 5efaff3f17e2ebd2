// Stand-in for the WebRTC Android library (no native code): keeps the track it sends and the parameters last given.
package org.webrtc;

import java.util.List;

public class RtpSender {
    public final MediaStreamTrack track;
    public final List<String> streamIds;
    public RtpParameters parameters = new RtpParameters();

    public RtpSender(MediaStreamTrack track, List<String> streamIds) {
        this.track = track;
        this.streamIds = streamIds;
    }

    public RtpParameters getParameters() { return parameters; }

    public boolean setParameters(RtpParameters parameters) {
        this.parameters = parameters;
        return true;
    }
}
