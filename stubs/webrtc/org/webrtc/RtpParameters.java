// Stand-in for the WebRTC Android library (no native code): sender parameters with a single encoding to start with.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
    public final List<Encoding> encodings = new ArrayList<>(List.of(new Encoding()));
    public DegradationPreference degradationPreference;

    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public Integer maxBitrateBps;
        public Integer maxFramerate;
    }
}
