// Stand-in for org.webrtc (Android WebRTC; the rest hands on to webrtc-java): a plain stand-in: a device with a back camera "0" and a front camera "1".
package org.webrtc;

import android.content.Context;

public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {}

    public String[] getDeviceNames() { return new String[] {"0", "1"}; }

    public boolean isFrontFacing(String deviceName) { return "1".equals(deviceName); }

    public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) { return new CameraVideoCapturer(deviceName); }
}
