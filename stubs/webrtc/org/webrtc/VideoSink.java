// Stand-in for org.webrtc (Android WebRTC; the rest hands on to webrtc-java): a plain stand-in: what takes a video track's frames (a renderer).
package org.webrtc;

public interface VideoSink {}
