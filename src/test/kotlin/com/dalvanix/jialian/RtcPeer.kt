/*
 * Acts as another user's side of a call on its own daemon thread. At construction it joins the
 * first room in its invites. Every 200 ms it re-reads the room's last 60 messages and keeps each
 * new rain.* signal from others that is addressed to it or to no one. Offers are answered with an
 * org.webrtc peer connection. ICE candidates that arrive before the remote description is set wait
 * in early and are flushed once it is. All instances share one PeerConnectionFactory, and closeAll
 * stops every peer made so far and closes its connection.
 */
package com.dalvanix.jialian

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * Another user's call side, as another client acts: joins the room it was invited to, polls it for rain.call /
 * rain.gcall signals meant for it and, when [answer] is set, answers offers with its own org.webrtc peer.
 */
class RtcPeer(private val peer: Peer, private val answer: Boolean = true) : Thread() {
    private val me = peer.id
    /**
     * Event ids already handled. Each poll re-reads the same 60 messages, so this keeps every
     * event to one pass.
     */
    private val seen = HashSet<String>()
    /**
     * Candidates that came before the remote description; guarded by synchronized(this).
     */
    private val early = ArrayList<IceCandidate>()
    /**
     * Becomes true in the setRemoteDescription callback. It is read and written only under
     * synchronized(this).
     */
    private var remoteSet = false
    /**
     * Taken at construction from the sync's invite section, so the peer must be invited before it
     * is built; keys().next() throws if there is no invite. The join follows right away.
     */
    val room: String = peer.call("GET", "/_matrix/client/v3/sync?timeout=0", null).getJSONObject("rooms").getJSONObject("invite").keys().next()
        .also { peer.call("POST", "/_matrix/client/v3/join/$it") }
    /** every signal another member sent (to everyone or to this peer), oldest first */
    val got = CopyOnWriteArrayList<JSONObject>()
    /**
     * Latest ICE connection state from the observer, for tests to poll.
     */
    @Volatile var ice: PeerConnection.IceConnectionState? = null

    /**
     * Cleared by closeAll to end the run loop.
     */
    @Volatile private var on = true

    /**
     * The thread starts as soon as the object is built; as a daemon it does not keep the JVM
     * alive.
     */
    init { isDaemon = true; start(); all.add(this) }

    companion object {
        /**
         * Built lazily on the first answer and shared by every instance.
         */
        private val f by lazy { PeerConnectionFactory.builder().createPeerConnectionFactory() }
        private val all = CopyOnWriteArrayList<RtcPeer>()
        /**
         * Stops each loop and closes its connection, then forgets all peers.
         */
        fun closeAll() { all.forEach { it.on = false; it.pc?.close() }; all.clear() }
    }

    /**
     * Types of every signal kept so far, oldest first.
     */
    fun types() = got.map { it.optString("type") }

    /** a signal of the call that [signal] belongs to */
    fun reply(signal: JSONObject, type: String, extra: JSONObject.() -> Unit = {}) {
        // Decides how from is written: the bare id for rain.gcall, the full Matrix id otherwise.
        val gc = signal.optString("msgtype") == "rain.gcall"
        val o = JSONObject().put("msgtype", signal.optString("msgtype")).put("type", type).put("callId", signal.optString("callId"))
            .put("from", if (gc) me else "@$me:localhost").apply(extra)
        // A random UUID as transaction id keeps each send distinct.
        peer.call("PUT", "/_matrix/client/v3/rooms/$room/send/m.room.message/${UUID.randomUUID()}", o)
    }

    /**
     * Errors in one poll are swallowed so one failed request does not end the thread; the next try
     * comes 200 ms later.
     */
    override fun run() { while (on) { try { poll() } catch (_: Exception) {}; sleep(200) } }

    private fun poll() {
        // dir=b returns the newest event first, so the loop below walks from the end to handle
        // events oldest first.
        val chunk = peer.call("GET", "/_matrix/client/v3/rooms/$room/messages?dir=b&limit=60", null).getJSONArray("chunk")
        for (i in chunk.length() - 1 downTo 0) {
            val e = chunk.getJSONObject(i); val c = e.getJSONObject("content")
            // The event id is recorded before the other checks, so own and non-rain events are
            // also skipped for good.
            if (!seen.add(e.getString("event_id")) || e.getString("sender") == "@$me:localhost" || !c.optString("msgtype").startsWith("rain.")) continue
            // A signal with to is for that member only; one without it is for everyone.
            if (c.has("to") && c.optString("to") != me) continue
            got.add(c)
            when (c.optString("type")) {
                "offer" -> if (answer) answer(c)
                "candidate" -> (c.optJSONArray("candidates") ?: JSONArray().put(c)).let { a ->
                    for (k in 0 until a.length()) a.getJSONObject(k).let { add(IceCandidate(it.optString("sdpMid"), it.optInt("sdpMLineIndex"), it.optString("candidate"))) }
                }
            }
        }
    }

    /**
     * Set by answer; a later offer replaces it.
     */
    @Volatile private var pc: PeerConnection? = null

    /** no lock is held while webrtc runs: its signaling thread calls back into add */
    private fun add(c: IceCandidate?) {
        // Under the lock a candidate is queued. Once remoteSet is true the whole queue is taken
        // and cleared, so each candidate is added once; add(null) only flushes.
        val ready = synchronized(this) { if (c != null) early.add(c); if (remoteSet) early.toList().also { early.clear() } else emptyList() }
        // pc is set here, because remoteSet becomes true only inside answer after pc is stored.
        ready.forEach { pc!!.addIceCandidate(it) }
    }

    /**
     * Adapts the two lambdas to SdpObserver; create and set failures are ignored.
     */
    private fun obs(set: () -> Unit = {}, created: (SessionDescription) -> Unit = {}) = object : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) = created(d)
        override fun onSetSuccess() = set()
        override fun onCreateFailure(e: String?) {}
        override fun onSetFailure(e: String?) {}
    }

    private fun answer(c: JSONObject) {
        // to is the offerer's from, used to address rain.gcall replies back to it.
        val gc = c.optString("msgtype") == "rain.gcall"; val to = c.optString("from")
        // No ICE servers are configured. Local candidates are relayed through the room as they are
        // gathered.
        val pc = f.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), object : PeerConnection.Observer {
            override fun onIceCandidate(x: IceCandidate) {
                val j = JSONObject().put("candidate", x.sdp).put("sdpMid", x.sdpMid).put("sdpMLineIndex", x.sdpMLineIndex)
                // rain.gcall candidates go one per message, with to and the candidate fields
                // flattened in. rain.call candidates are wrapped in a one-item candidates array.
                reply(c, "candidate") { if (gc) { put("to", to); j.keys().forEach { put(it, j.get(it)) } } else put("candidates", JSONArray().put(j)) }
            }
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) { ice = s }
            override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
            override fun onIceConnectionReceivingChange(b: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
            override fun onAddStream(s: MediaStream?) {}
            override fun onRemoveStream(s: MediaStream?) {}
            override fun onDataChannel(d: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
        })!!
        this.pc = pc
        // An audio track always, and a video track only when the offer's SDP has a video m-line,
        // so the answer matches the offer's media.
        pc.addTrack(f.createAudioTrack("a", f.createAudioSource(MediaConstraints())), listOf("s"))
        if ("m=video" in c.optString("sdp")) pc.addTrack(f.createVideoTrack("v", f.createVideoSource(false)), listOf("s"))
        // Order matters: set the remote offer, flush the queued candidates, then create the
        // answer, set it locally and send it.
        pc.setRemoteDescription(obs(set = {
            synchronized(this) { remoteSet = true }; add(null)
            pc.createAnswer(obs(created = { d -> pc.setLocalDescription(obs(), d); reply(c, "answer") { put("sdp", d.description); if (gc) put("to", to) } }), MediaConstraints())
        }), SessionDescription(SessionDescription.Type.OFFER, c.optString("sdp")))
    }
}
