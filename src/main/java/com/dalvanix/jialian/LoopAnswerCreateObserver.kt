/*
 * Completes the loopback offer/answer exchange: when peer B's answer is created, it becomes B's
 * local description and A's remote description, both set through the shared do-nothing observer.
 */
package com.dalvanix.jialian

import kotlin.jvm.internal.Ref
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class LoopAnswerCreateObserver(
    private val b: Ref.ObjectRef<PeerConnection>,
    private val sdpObs: SilentSdpObserver,
    private val a: Ref.ObjectRef<PeerConnection>,
) : SdpObserver {
    override fun onCreateSuccess(ans: SessionDescription) { b.element!!.setLocalDescription(sdpObs, ans); a.element!!.setRemoteDescription(sdpObs, ans) }
    override fun onSetSuccess() {}
    override fun onCreateFailure(reason: String) {}
    override fun onSetFailure(reason: String) {}
}
