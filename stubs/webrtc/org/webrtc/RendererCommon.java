// Stand-in for org.webrtc (Android WebRTC; the rest hands on to webrtc-java): a plain stand-in: renderer settings.
package org.webrtc;

public class RendererCommon {
    public interface RendererEvents {}
    public enum ScalingType { SCALE_ASPECT_FILL }
}
