// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

import java.util.LinkedHashMap;
import java.util.Map;

public class RTCStatsReport {
    private final Map<String, RTCStats> stats = new LinkedHashMap<>();

    RTCStatsReport(dev.onvoid.webrtc.RTCStatsReport r) { r.getStats().forEach((k, v) -> stats.put(k, new RTCStats(v))); }

    public Map<String, RTCStats> getStatsMap() { return stats; }
}
