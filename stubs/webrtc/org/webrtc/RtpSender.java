// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
// The app only counts a connection's senders.
package org.webrtc;

public class RtpSender {}
