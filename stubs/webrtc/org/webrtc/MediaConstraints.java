// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
// webrtc-java's offer/answer options have no such keys: the constraints are kept, not handed on.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        public final String key, value;
        public KeyValuePair(String key, String value) { this.key = key; this.value = value; }
    }
    public final List<KeyValuePair> mandatory = new ArrayList<>();
}
