/*
 * Watches peer A of the loopback pair. Non-null ICE candidates that A gathers are handed to
 * MainActivity.sendIceCandidate with A as source and B as target, and A's ICE state changes are
 * logged under rainloop. All other callbacks are ignored.
 */
package com.dalvanix.jialian

import android.util.Log
import kotlin.jvm.internal.Ref
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

internal class LoopCallerObserver(
    private val a: Ref.ObjectRef<PeerConnection>,
    private val b: Ref.ObjectRef<PeerConnection>,
) : PeerConnection.Observer {
    /**
     * Both refs are read at callback time, so the connection each one holds at that moment is
     * used.
     */
    override fun onIceCandidate(c: IceCandidate?) { if (c != null) MainActivity.sendIceCandidate(a.element, b.element, c) }
    /**
     * Logging is the only reaction to ICE state; nothing here closes or restarts a connection.
     */
    override fun onIceConnectionChange(st: PeerConnection.IceConnectionState?) { Log.w("rainloop", "A ice=$st") }
    override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
    override fun onIceConnectionReceivingChange(receiving: Boolean) {}
    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
    override fun onAddStream(stream: MediaStream?) {}
    override fun onRemoveStream(stream: MediaStream?) {}
    override fun onDataChannel(dc: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
    override fun onAddTrack(receiver: RtpReceiver?, streams: Array<out MediaStream>?) {}
    override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
}
