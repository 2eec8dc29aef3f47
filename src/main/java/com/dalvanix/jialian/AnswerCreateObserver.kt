/*
 * Installs the locally created SDP answer as the local description and sends it to the peer as a
 * rain.call answer message tagged with the current callId.
 */
package com.dalvanix.jialian

import android.util.Log
import org.json.JSONObject
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class AnswerCreateObserver : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription?) { Call.pc!!.setLocalDescription(LocalAnswerSetObserver(), s)
        // A null description is sent with an empty sdp field.
        Call.sendSignal(JSONObject().put("msgtype", "rain.call").put("type", "answer").put("callId", Call.callId).put("sdp", s?.description ?: "")) }
    override fun onSetSuccess() {}
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) { Log.w("rainpc", "sdp FAIL $e") }
}
