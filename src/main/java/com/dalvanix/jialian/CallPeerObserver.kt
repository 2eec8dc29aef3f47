/*
 * Reacts to peer-connection events for the active call. ICE state changes drive the call state,
 * the disconnect watchdog and stats. Incoming video tracks are published to Call.remoteVideo.
 * Local ICE candidates are counted, partly logged and batched in Call.candBuf for a delayed flush.
 */
package com.dalvanix.jialian

import android.util.Log
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

class CallPeerObserver : PeerConnection.Observer {
    override fun onSignalingChange(s: PeerConnection.SignalingState?) {}

    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
        if (s == PeerConnection.IceConnectionState.CONNECTED) {
            Call.state.value = 3
            try { CallAudio.stopAll() } catch (_: Exception) {}
            // startedAt is only written while still 0, so a later CONNECTED after a drop keeps the
            // first start time.
            if (Call.startedAt.value == 0L) Call.startedAt.value = System.currentTimeMillis()
            Call.armDisconnectWatchdog()
            Call.startStats()
        }
        // FAILED/DISCONNECTED 都挂看门狗
        if (s == PeerConnection.IceConnectionState.FAILED ||
            s == PeerConnection.IceConnectionState.DISCONNECTED) Call.armDisconnectWatchdog()
    }

    /**
     * Both onAddTrack and onTrack publish video tracks; whichever fires later overwrites
     * Call.remoteVideo.
     */
    override fun onAddTrack(r: RtpReceiver?, streams: Array<out MediaStream>?) {
        val t = r?.track(); Log.w("rainvideo", "onAddTrack ${t?.javaClass?.simpleName}")
        if (t is VideoTrack) Call.remoteVideo.value = t
    }

    override fun onIceConnectionReceivingChange(b: Boolean) {}

    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}

    override fun onIceCandidate(c: IceCandidate?) {
        if (c == null) return
        Call.candLocal++
        val sdp = c.sdp ?: ""
        Call.noteTyp(sdp)
        if (sdp.contains("typ relay") || sdp.contains("typ srflx")) Log.w("raincand", sdp.substringAfter("candidate:").take(80))  // 只记录 relay/srflx；host 只计数
        // Only the add that makes the buffer size 1 posts flushCand with a 700 ms delay. Later
        // adds while the buffer is non-empty post nothing, so they wait for that pending flush.
        synchronized(Call.candBuf) { Call.candBuf.add(c); if (Call.candBuf.size == 1) Call.candHandler.postDelayed(Call.flushCand, 700) }
    }

    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}

    override fun onAddStream(s: MediaStream?) {}

    override fun onRemoveStream(s: MediaStream?) {}

    override fun onDataChannel(d: DataChannel?) {}

    override fun onRenegotiationNeeded() {}

    override fun onTrack(t: RtpTransceiver?) {
        val tr = t?.receiver?.track(); Log.w("rainvideo", "onTrack ${tr?.javaClass?.simpleName}")
        if (tr is VideoTrack) Call.remoteVideo.value = tr
    }
}
