// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(dev.onvoid.webrtc.media.MediaStreamTrack t) { super(t); }
}
