// Stand-in for org.webrtc (Android WebRTC; the rest hands on to webrtc-java): a plain stand-in: a renderer view that keeps its settings and draws nothing.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public boolean initialized, mirror, hardwareScaler;
    public RendererCommon.ScalingType scalingType;

    public SurfaceViewRenderer(Context context) { super(context); }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) { initialized = true; }

    public void setScalingType(RendererCommon.ScalingType type) { scalingType = type; }

    public void setMirror(boolean mirror) { this.mirror = mirror; }

    public void setEnableHardwareScaler(boolean enabled) { hardwareScaler = enabled; }

    public void release() { initialized = false; }
}
