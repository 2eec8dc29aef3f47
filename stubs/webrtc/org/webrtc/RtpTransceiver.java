// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public class RtpTransceiver {
    private final dev.onvoid.webrtc.RTCRtpTransceiver t;

    RtpTransceiver(dev.onvoid.webrtc.RTCRtpTransceiver t) { this.t = t; }

    public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

    public RtpTransceiverDirection getDirection() { return RtpTransceiverDirection.valueOf(t.getDirection().name()); }
    /**
     * Always returns true; Android returns false when the native call fails.
     */
    public boolean setDirection(RtpTransceiverDirection d) { t.setDirection(dev.onvoid.webrtc.RTCRtpTransceiverDirection.valueOf(d.name())); return true; }
    public RtpReceiver getReceiver() { return new RtpReceiver(t.getReceiver()); }
}
