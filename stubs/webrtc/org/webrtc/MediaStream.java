// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
// Only a type in PeerConnection.Observer's signatures; unified plan reports tracks, not streams.
package org.webrtc;

public class MediaStream {}
