// Stand-in for org.webrtc (Android WebRTC; the rest hands on to webrtc-java): a plain stand-in: a camera that keeps its state and captures no frames.
package org.webrtc;

import android.content.Context;

public class CameraVideoCapturer {
    public interface CameraEventsHandler {}
    public interface CameraSwitchHandler { void onCameraSwitchDone(boolean isFrontCamera); void onCameraSwitchError(String error); }
    public String deviceName;
    public CapturerObserver observer;
    public int width, height, framerate;
    public boolean capturing;

    CameraVideoCapturer(String deviceName) { this.deviceName = deviceName; }

    public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) { this.observer = observer; }

    public void startCapture(int width, int height, int framerate) { this.width = width; this.height = height; this.framerate = framerate; capturing = true; }

    // The stand-in has two devices: "1" front, "0" back.
    public void switchCamera(CameraSwitchHandler h) { deviceName = "1".equals(deviceName) ? "0" : "1"; if (h != null) h.onCameraSwitchDone("1".equals(deviceName)); }
    public void stopCapture() { capturing = false; }

    public boolean isScreencast() { return false; }

    public void dispose() { observer = null; }
}
