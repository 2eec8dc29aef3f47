// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public class RtpReceiver {
    private final dev.onvoid.webrtc.RTCRtpReceiver r;

    RtpReceiver(dev.onvoid.webrtc.RTCRtpReceiver r) { this.r = r; }

    /**
     * Wraps anew on each call; Android returns one cached track.
     */
    public MediaStreamTrack track() {
        dev.onvoid.webrtc.media.MediaStreamTrack t = r.getTrack();
        return t instanceof dev.onvoid.webrtc.media.video.VideoTrack ? new VideoTrack((dev.onvoid.webrtc.media.video.VideoTrack) t)
            : t instanceof dev.onvoid.webrtc.media.audio.AudioTrack ? new AudioTrack(t) : null;
    }
}
