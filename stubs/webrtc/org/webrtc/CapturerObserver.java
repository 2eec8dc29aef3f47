// Stand-in for org.webrtc (Android WebRTC; the rest hands on to webrtc-java): a plain stand-in: where a capturer would deliver frames.
package org.webrtc;

public interface CapturerObserver {}
