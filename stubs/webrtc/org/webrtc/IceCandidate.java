// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) { this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp; }

    dev.onvoid.webrtc.RTCIceCandidate toRtc() { return new dev.onvoid.webrtc.RTCIceCandidate(sdpMid, sdpMLineIndex, sdp); }
}
