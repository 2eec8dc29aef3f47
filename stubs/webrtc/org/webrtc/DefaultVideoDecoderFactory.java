// Stand-in for org.webrtc (Android WebRTC; the rest hands on to webrtc-java): a plain stand-in: webrtc-java brings its own codecs.
package org.webrtc;

public class DefaultVideoDecoderFactory {
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
