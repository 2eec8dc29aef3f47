// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }
    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }

    dev.onvoid.webrtc.RTCSessionDescription toRtc() {
        return new dev.onvoid.webrtc.RTCSessionDescription(dev.onvoid.webrtc.RTCSdpType.valueOf(type.name()), description);
    }
}
