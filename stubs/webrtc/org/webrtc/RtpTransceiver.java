// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public class RtpTransceiver {
    private final dev.onvoid.webrtc.RTCRtpTransceiver t;

    RtpTransceiver(dev.onvoid.webrtc.RTCRtpTransceiver t) { this.t = t; }

    public RtpReceiver getReceiver() { return new RtpReceiver(t.getReceiver()); }
}
