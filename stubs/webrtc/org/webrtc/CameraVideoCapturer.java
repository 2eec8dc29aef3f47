// Stand-in for org.webrtc (Android WebRTC; the rest hands on to webrtc-java): a plain stand-in: a camera that keeps its state and captures no frames.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {}
    public final String deviceName;
    public CapturerObserver observer;
    public int width, height, framerate;
    public boolean capturing;

    CameraVideoCapturer(String deviceName) { this.deviceName = deviceName; }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }

    public void startCapture(int width, int height, int framerate) { this.width = width; this.height = height; this.framerate = framerate; capturing = true; }

    public void stopCapture() { capturing = false; }

    public boolean isScreencast() { return false; }

    public void dispose() { observer = null; }
}
