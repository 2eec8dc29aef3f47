// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public abstract class MediaStreamTrack {
    final dev.onvoid.webrtc.media.MediaStreamTrack t;

    MediaStreamTrack(dev.onvoid.webrtc.media.MediaStreamTrack t) { this.t = t; }

    public boolean setEnabled(boolean enable) { t.setEnabled(enable); return true; }
}
