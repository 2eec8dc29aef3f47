// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import java.util.Map;

public class RTCStats {
    private final dev.onvoid.webrtc.RTCStats s;

    RTCStats(dev.onvoid.webrtc.RTCStats s) { this.s = s; }

    // Android names the types as the W3C does ("inbound-rtp"); webrtc-java as enum constants.
    public String getType() { return s.getType().name().toLowerCase().replace('_', '-'); }

    public Map<String, Object> getMembers() { return s.getAttributes(); }
}
