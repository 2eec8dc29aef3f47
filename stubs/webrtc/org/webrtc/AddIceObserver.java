// Stand-in for org.webrtc (Android WebRTC), handing on to webrtc-java (dev.onvoid.webrtc).
package org.webrtc;

public interface AddIceObserver {
    void onAddSuccess();
    void onAddFailure(String error);
}
