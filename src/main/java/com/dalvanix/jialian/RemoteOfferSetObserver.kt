/*
 * Callee side: after the remote offer is set, it marks remoteSet, adds the queued candidates,
 * forces send-receive direction, then creates the answer that AnswerCreateObserver handles.
 */
package com.dalvanix.jialian

import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RemoteOfferSetObserver : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription?) {}
    override fun onSetSuccess() { Call.remoteSet = true
        for (c in Call.pendingCandidates.toList()) Call.addCandidate(c); Call.pendingCandidates.clear()  // 远端描述已设好，注入缓存的候选
        Call.forceSendRecv("callee-post")
        Call.pc!!.createAnswer(AnswerCreateObserver(), MediaConstraints()) }
    override fun onCreateFailure(e: String?) {}
    override fun onSetFailure(e: String?) { Log.w("rainpc", "sdp FAIL $e") }
}
