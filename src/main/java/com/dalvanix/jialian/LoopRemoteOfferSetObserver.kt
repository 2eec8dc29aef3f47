/*
 * Continues the loopback chain once B has accepted A's offer as its remote description, and hands
 * the answer to LoopAnswerCreateObserver.
 */
package com.dalvanix.jialian

import kotlin.jvm.internal.Ref
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class LoopRemoteOfferSetObserver(
    private val b: Ref.ObjectRef<PeerConnection>,
    private val sdpObs: SilentSdpObserver,
    private val a: Ref.ObjectRef<PeerConnection>,
) : SdpObserver {
    /**
     * Runs only after the remote offer is in place, which answering needs; constraints are empty.
     */
    override fun onSetSuccess() { b.element!!.createAnswer(LoopAnswerCreateObserver(b, sdpObs, a), MediaConstraints()) }
    override fun onCreateSuccess(sdp: SessionDescription) {}
    override fun onCreateFailure(reason: String) {}
    override fun onSetFailure(reason: String) {}
}
