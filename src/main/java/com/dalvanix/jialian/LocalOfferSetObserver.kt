/*
 * Observes setting the local offer description: it logs success or set failure under rainpc and
 * ignores the create callbacks.
 */
package com.dalvanix.jialian

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class LocalOfferSetObserver : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription?) {}
    override fun onSetSuccess() { Log.w("rainpc", "localDesc ok") }
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) { Log.w("rainpc", "sdp FAIL $e") }
}
