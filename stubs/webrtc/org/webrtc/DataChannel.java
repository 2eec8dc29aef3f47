// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
// Only a type in PeerConnection.Observer's signatures; the app opens no data channels.
package org.webrtc;

public class DataChannel {}
