// Stand-in for the WebRTC Android library (no native code): an empty constraints holder.
package org.webrtc;

public class MediaConstraints {}
