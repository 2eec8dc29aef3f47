package com.dalvanix.jialian

import kotlin.jvm.internal.Ref
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal class LoopOfferCreateObserver(
    private val a: Ref.ObjectRef<PeerConnection>,
    private val sdpObs: SilentSdpObserver,
    private val b: Ref.ObjectRef<PeerConnection>,
) : SdpObserver {
    /**
     * Peer A's offer becomes A's local and B's remote description. LoopRemoteOfferSetObserver
     * continues after B accepts it. Failures are ignored, so the chain just stops.
     */
    override fun onCreateSuccess(offer: SessionDescription) { a.element!!.setLocalDescription(sdpObs, offer); b.element!!.setRemoteDescription(LoopRemoteOfferSetObserver(b, sdpObs, a), offer) }
    override fun onSetSuccess() {}
    override fun onCreateFailure(reason: String) {}
    override fun onSetFailure(reason: String) {}
}
