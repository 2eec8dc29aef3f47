/*
 * Watches peer B of a two-connection loopback. Each non-null ICE candidate that B gathers goes to
 * MainActivity.sendIceCandidate with B as source and A as target. B's ICE state changes are logged
 * under the rainloop tag, and every other callback is empty. Peers sit in Ref.ObjectRef, so each
 * callback reads whatever connection the ref holds at that moment.
 */
package com.dalvanix.jialian

import android.util.Log
import kotlin.jvm.internal.Ref
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

/**
 * Mirror of LoopCallerObserver with source and target swapped. B's candidates go to A. Only B logs
 * incoming data channels, because A's onDataChannel does nothing.
 */
internal class LoopCalleeObserver(
    private val b: Ref.ObjectRef<PeerConnection>,
    private val a: Ref.ObjectRef<PeerConnection>,
) : PeerConnection.Observer {
    /**
     * The refs are read when the candidate fires, not when the observer is built, so later
     * assignments to either ref are seen here.
     */
    override fun onIceCandidate(c: IceCandidate?) { if (c != null) MainActivity.sendIceCandidate(b.element, a.element, c) }
    override fun onIceConnectionChange(st: PeerConnection.IceConnectionState?) { Log.w("rainloop", "B ice=$st") }
    /**
     * Only whether a channel arrived is logged; the channel object is not kept.
     */
    override fun onDataChannel(dc: DataChannel?) { Log.w("rainloop", "B dataChannel=${dc != null}") }
    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
    override fun onAddStream(stream: MediaStream?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onRenegotiationNeeded() {}
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
}
