/*
 * Handles the caller's newly created SDP offer. It logs whether the offer carries video and its
 * video direction, installs it as the local description, then signals it as a rain.call offer with
 * callId and the video flag.
 */
package com.dalvanix.jialian

import android.util.Log
import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class OfferCreateObserver : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription?) { val sdp = s?.description ?: ""
        Log.w("rainvideo", "offer sdp has video=" + sdp.contains("m=video") + " len=" + sdp.length + " senders=" + Call.pc!!.senders.size)
        Call.logVideoDir("offer", sdp)
        Call.pc!!.setLocalDescription(LocalOfferSetObserver(), s)
        Call.sendSignal(JSONObject().put("msgtype", "rain.call").put("type", "offer").put("callId", Call.callId).put("video", Call.isVideo.value).put("sdp", s?.description ?: "")) }
    override fun onSetSuccess() {}
    /**
     * A failed offer creation ends the call.
     */
    override fun onCreateFailure(e: String?) { Log.w("rainpc", "offer FAIL $e"); Call.forceEnd() }
    override fun onSetFailure(e: String?) { Log.w("rainpc", "sdp FAIL $e") }
}
