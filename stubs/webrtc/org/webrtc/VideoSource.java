// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
// Its webrtc-java source gets no frames: the camera (CameraVideoCapturer) is a plain stand-in.
package org.webrtc;

public class VideoSource implements CapturerObserver {
    final dev.onvoid.webrtc.media.video.CustomVideoSource s = new dev.onvoid.webrtc.media.video.CustomVideoSource();

    public CapturerObserver getCapturerObserver() { return this; }

    public void dispose() { s.dispose(); }
}
