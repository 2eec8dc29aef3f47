/*
 * An SdpObserver whose callbacks all do nothing, used where create and set results need no
 * handling.
 */
package com.dalvanix.jialian

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class SilentSdpObserver : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(reason: String) {}
    override fun onSetFailure(reason: String) {}
}
