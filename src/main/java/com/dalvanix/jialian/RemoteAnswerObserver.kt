/*
 * Applies the callee's answer on the caller side: once the remote description is set, remoteSet is
 * raised and queued ICE candidates are added.
 */
package com.dalvanix.jialian

import android.util.Log
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class RemoteAnswerObserver : SdpObserver {
    override fun onCreateSuccess(s: SessionDescription?) {}
    override fun onSetSuccess() {
        Log.w("rainpc", "remote answer ok")
        Call.remoteSet = true
        // Draining happens only after the set succeeds; a failed set leaves the candidates queued.
        for (c in Call.pendingCandidates.toList()) Call.addCandidate(c); Call.pendingCandidates.clear()
    }
    override fun onCreateFailure(e: String?) { Log.w("rainpc", "remote answer FAIL create=$e") }
    override fun onSetFailure(e: String?) { Log.w("rainpc", "remote answer FAIL set=$e") }
}
