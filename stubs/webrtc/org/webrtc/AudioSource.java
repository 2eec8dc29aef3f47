// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public class AudioSource {
    final dev.onvoid.webrtc.media.audio.AudioTrackSource s;

    AudioSource(dev.onvoid.webrtc.media.audio.AudioTrackSource s) { this.s = s; }

    // webrtc-java's audio source has no dispose of its own.
    public void dispose() {}
}
