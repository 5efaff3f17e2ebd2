// Stand-in for the WebRTC Android library (no native code): empty placeholder named by PeerConnection.Observer.
package org.webrtc;

public class DataChannel {}
