/*
 * Keeps a single process-wide call. begin fills the Compose states and sets state to 1 or 2,
 * accept moves 2 to 3, and end or cleanup returns it to 0 and releases the WebRTC objects.
 * ensurePc and every sendSignal run on the single-thread io executor, so offer creation, remote
 * descriptions and sends happen in submission order. onSignal filters by room, callId, sender and
 * event id before acting, and remote candidates wait in pendingCandidates until remoteSet is true.
 * candHandler runs flushCand, the disconnect watchdog and the stats check on the main looper, and
 * cleanup cancels them all.
 */
package com.dalvanix.jialian

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * 一对一语音/视频通话。信令是房间里的 rain.call 消息（offer / answer / candidate / cancel / hangup / reject / busy，
 * 都带 callId 与发送者 from）；来电由 SyncService 扫到 offer 后交给 onIncomingOffer，其余信令由通话界面轮询交给 onSignal。
 */
object Call {
    /** 0 空闲，1 呼叫中，2 来电响铃，3 通话中 */
    val state = mutableIntStateOf(0)
    val isVideo = mutableStateOf(false)
    val minimized = mutableStateOf(false)
    val muted = mutableStateOf(false)
    /** 连上了却收不到对方的媒体 */
    val mediaBlocked = mutableStateOf(false)
    /**
     * onSignal drops signals from other rooms, and sendSignal posts to this room.
     */
    val roomId = mutableStateOf("")
    val peerName = mutableStateOf("")
    /** 首次连通的时间，0 = 还没连通 */
    val startedAt = mutableLongStateOf(0L)
    val remoteVideo = mutableStateOf<VideoTrack?>(null)
    val localVideoTrack = mutableStateOf<VideoTrack?>(null)
    /**
     * Built once, on first access, by EglFactory and kept for the process; ensurePc uses its
     * context for the capture texture.
     */
    val egl: EglBase by lazy(EglFactory)
    var pc: PeerConnection? = null
    /**
     * Carried in every signal; it is "" while idle, set by begin and cleared by cleanup.
     */
    var callId = ""
    /** 远端描述已设好；之前到的候选先放 pendingCandidates */
    @Volatile var remoteSet = false
    /**
     * Filled by addCandidate while there is no connection or no remote description; cleared in
     * cleanup.
     */
    val pendingCandidates = ArrayList<IceCandidate>()
    var candLocal = 0
    var candRemote = 0
    /** 本地候选攒 700ms 合成一条 candidate 信令 */
    val candBuf = ArrayList<IceCandidate>()
    /**
     * Posting flushCand, the watchdog and the stats check here lets cleanup cancel all of them
     * with one call.
     */
    val candHandler = Handler(Looper.getMainLooper())
    val flushCand = Runnable {
        // The buffer is swapped out under its lock, so candidates added during the send go into
        // the next batch. The keys candidate, sdpMid and sdpMLineIndex match what onSignal reads
        // back.
        val cs = synchronized(candBuf) { candBuf.toList().also { candBuf.clear() } }
        sendSignal(JSONObject().put("msgtype", "rain.call").put("type", "candidate").put("callId", callId)
            .put("candidates", JSONArray(cs.map { JSONObject().put("candidate", it.sdp).put("sdpMid", it.sdpMid).put("sdpMLineIndex", it.sdpMLineIndex) })))
    }
    var debugHideUi = false
    var debugSwap = false

    private var appCtx: Context? = null
    private var factory: PeerConnectionFactory? = null
    private var audioTrack: org.webrtc.AudioTrack? = null
    private var videoSource: VideoSource? = null
    internal var capturer: CameraVideoCapturer? = null
    private var outgoing = false
    private var ringAt = 0L
    /**
     * Holds the incoming offer from onIncomingOffer until accept applies it.
     */
    private var offerSdp = ""
    private val seen = HashSet<String>()
    /**
     * Counts candidate types from noteTyp, e.g. {host=2, srflx=1}.
     */
    private val typs = HashMap<String, Int>()
    /** 信令按顺序一条条发 */
    private val io = Executors.newSingleThreadExecutor()

    fun currentCallId(): String = callId

    /**
     * Counts only while calling (1) or ringing (2); otherwise it returns 0.
     */
    fun ringElapsedMs(): Long = if (state.intValue == 1 || state.intValue == 2) System.currentTimeMillis() - ringAt else 0L

    private fun begin(ctx: Context, rid: String, name: String, video: Boolean, cid: String, st: Int) {
        // Only the application context is kept, for later signals and prefs.
        appCtx = ctx.applicationContext; roomId.value = rid; peerName.value = name; isVideo.value = video
        callId = cid; ringAt = System.currentTimeMillis(); minimized.value = false; state.intValue = st
    }

    /** 发起：建连接、发 offer、放回铃音；视频通话打开通话页 */
    fun start(ctx: Context, roomId: String, peerName: String, isVideo: Boolean) {
        // Refuses while either a one-to-one call or a GroupCall is active.
        if (state.intValue != 0 || GroupCall.state.value != GroupCall.STATE_IDLE) { RainToast.error(ctx, "正在通话中"); return }
        begin(ctx, roomId, peerName, isVideo, UUID.randomUUID().toString(), 1)
        outgoing = true; speakerByPref(ctx)
        CallAudio.startRingback(ctx)
        // If creating the offer fails, forceEnd sends "cancel", because state is still 1.
        io.execute { try { ensurePc(ctx.applicationContext).createOffer(OfferCreateObserver(), MediaConstraints()) } catch (e: Exception) { Log.w("raincall", "start fail $e"); forceEnd() } }
        if (isVideo) CallActivity.launch(ctx)
    }

    /** 来电：响铃，等用户接听或拒绝 */
    fun onIncomingOffer(ctx: Context, roomId: String, peerName: String, sdp: String, video: Boolean, callId: String) {
        // Any offer that arrives while a call is active is ignored here.
        if (state.intValue != 0) return
        begin(ctx, roomId, peerName, video, callId, 2)
        // The SDP is only stored; no PeerConnection exists until accept.
        outgoing = false; offerSdp = sdp
        CallAudio.startIncoming(ctx)
        if (video) CallActivity.launch(ctx)
    }

    fun accept(ctx: Context) {
        if (state.intValue != 2) return
        // State becomes 3 before the connection is built, so a failure below sends "hangup" rather
        // than "cancel".
        CallAudio.stopAll(); state.intValue = 3; speakerByPref(ctx)
        io.execute {
            try { ensurePc(ctx.applicationContext).setRemoteDescription(RemoteOfferSetObserver(), SessionDescription(SessionDescription.Type.OFFER, offerSdp)) }
            catch (e: Exception) { Log.w("raincall", "accept fail $e"); forceEnd() }
        }
    }

    /** 设置里“来电默认免提”开着：发起或接听时打开扬声器 */
    private fun speakerByPref(ctx: Context) {
        if (ctx.getSharedPreferences("rain", Context.MODE_PRIVATE).getBoolean("call_speaker", false))
            try { (ctx.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager).isSpeakerphoneOn = true } catch (_: Exception) {}
    }

    fun reject(ctx: Context) {
        if (state.intValue != 2) return
        // end() still writes a log entry, with connected false.
        sendSignal(JSONObject().put("msgtype", "rain.call").put("type", "reject").put("callId", callId))
        end()
    }

    fun hangup(ctx: Context) = forceEnd()

    /** 结束本机通话；signal 时告诉对方（还在呼叫为 cancel，否则 hangup） */
    fun forceEnd(signal: Boolean = true) {
        // Idempotent: once idle, further calls do nothing.
        if (state.intValue == 0) return
        if (signal) sendSignal(JSONObject().put("msgtype", "rain.call").put("type", if (state.intValue == 1) "cancel" else "hangup").put("callId", callId))
        end()
    }

    /** 本账号在别的设备接了这通来电：只停本机，不记录 */
    fun answeredElsewhere(ctx: Context) {
        // Skips end(), so no call_log entry is written and no signal is sent.
        if (state.intValue != 2) return
        RainToast.success(ctx, "已在其他设备接听")
        cleanup()
    }

    /** 对方发来的 rain.call（同一事件只处理一次；自己发的、别的通话的都跳过） */
    fun onSignal(ctx: Context, roomId: String, content: JSONObject, sender: String, eventId: String, ts: Long) {
        // Filters run in order: idle, another room, another callId, then our own echo identified
        // by from.
        if (state.intValue == 0 || roomId != this.roomId.value || content.optString("callId") != callId || content.optString("from") == Api.userId) return
        // Blank event ids skip deduplication; seen.add returns false for a duplicate.
        if (eventId.isNotBlank() && !synchronized(seen) { seen.add(eventId) }) return
        when (content.optString("type")) {
            "answer" -> if (outgoing && !remoteSet) pc?.setRemoteDescription(RemoteAnswerObserver(), SessionDescription(SessionDescription.Type.ANSWER, content.optString("sdp")))
            "candidate" -> content.optJSONArray("candidates")?.let { a ->
                for (i in 0 until a.length()) a.getJSONObject(i).let { addCandidate(IceCandidate(it.optString("sdpMid"), it.optInt("sdpMLineIndex"), it.optString("candidate"))) }
            }
            "cancel", "hangup", "reject", "busy" -> forceEnd(false)
        }
    }

    fun addCandidate(candidate: IceCandidate) {
        val p = pc
        // Queues the candidate until both a connection and a remote description exist.
        if (p == null || !remoteSet) pendingCandidates.add(candidate) else p.addIceCandidate(candidate, CandidateAddObserver())
    }

    fun sendSignal(content: JSONObject) {
        // The room is read before queueing. With no appCtx, meaning no call ever began, nothing is
        // sent.
        val rid = roomId.value; val ctx = appCtx ?: return
        content.put("from", Api.userId ?: "")
        // Default body, e.g. "rain.call:hangup", unless a body is already set.
        if (!content.has("body")) content.put("body", "rain.call:" + content.optString("type"))
        // Send failures are only logged, with no retry.
        io.execute { try { Api.sendRaw(ctx, rid, content.toString()) } catch (e: Exception) { Log.w("raincall", "send fail $e") } }
    }

    fun toggleMute() { muted.value = !muted.value; audioTrack?.setEnabled(!muted.value) }

    fun switchCamera() { capturer?.switchCamera(null) }

    /** 断线 15 秒仍未恢复就挂断 */
    fun armDisconnectWatchdog() {
        // Captures callId so a watchdog from an earlier call cannot end a later one.
        val id = callId
        candHandler.postDelayed({
            val s = pc?.iceConnectionState()
            // After 15 s it ends the call, with a signal, only if ICE is still disconnected or
            // failed.
            if (callId == id && (s == PeerConnection.IceConnectionState.DISCONNECTED || s == PeerConnection.IceConnectionState.FAILED)) forceEnd()
        }, 15_000)
    }

    /** 连通 5 秒后看一次统计：一个字节都没收到就提示网络受限 */
    fun startStats() {
        val id = callId
        candHandler.postDelayed({
            Log.w("raincall", "cand local=$candLocal remote=$candRemote typ=$typs")
            // mediaBlocked becomes true when no inbound-rtp report shows bytesReceived > 0,
            // including when there are no such reports at all.
            pc?.getStats { r -> if (callId == id) mediaBlocked.value = r.statsMap.values.none { it.type == "inbound-rtp" && ((it.members["bytesReceived"] as? Number)?.toLong() ?: 0L) > 0 } }
        }, 5_000)
    }

    /**
     * "... typ srflx raddr ..." counts as "srflx"; a line without " typ " counts as "?".
     */
    fun noteTyp(sdp: String) { val t = sdp.substringAfter(" typ ", "?").substringBefore(" "); typs[t] = (typs[t] ?: 0) + 1 }

    fun logVideoDir(tag: String, sdp: String) {
        // Logs the first direction attribute after "m=video", or null when there is no video
        // section.
        Log.w("rainvideo", "$tag video " + sdp.substringAfter("m=video", "").lines().firstOrNull { it in listOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive") })
    }

    /** 每个收发器都设成收发双向（视频通话对方只收不发时也要把本地画面送出去） */
    fun forceSendRecv(tag: String) {
        // This applies to every transceiver, audio included.
        pc?.transceivers?.forEach { it.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV) }
        Log.w("rainvideo", "$tag sendrecv")
    }

    private fun ensurePc(ctx: Context): PeerConnection {
        pc?.let { return it }
        // The factory is initialised once and survives cleanup, so later calls reuse it.
        val f = factory ?: run {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
            PeerConnectionFactory.builder().createPeerConnectionFactory().also { factory = it }
        }
        // STUN and TURN both use the host of Api.base on port 3478.
        val host = java.net.URI(Api.base).host
        val servers = listOf(PeerConnection.IceServer.builder("stun:$host:3478").createIceServer(),
            PeerConnection.IceServer.builder("turn:$host:3478?transport=udp").setUsername("<turn-username>").setPassword("<turn-password>").createIceServer())
        Log.w("raincall", "ice " + servers.joinToString(";", transform = IceServerUrlsFormatter))
        // The !! throws if creation fails; the try blocks in start and accept catch this and call
        // forceEnd.
        val p = f.createPeerConnection(PeerConnection.RTCConfiguration(servers), CallPeerObserver())!!
        // The audio track is always added and honours an earlier mute. Audio and video share
        // stream id "s0".
        audioTrack = f.createAudioTrack("a0", f.createAudioSource(MediaConstraints())).also { it.setEnabled(!muted.value); p.addTrack(it, listOf("s0")) }
        if (isVideo.value) {
            val en = Camera2Enumerator(ctx)
            // Only a front camera is used; without one, the call goes on with no local video.
            en.deviceNames.firstOrNull { en.isFrontFacing(it) }?.let { en.createCapturer(it, null) }?.let { cap ->
                val src = f.createVideoSource(cap.isScreencast)
                cap.initialize(SurfaceTextureHelper.create("CallCapture", egl.eglBaseContext), ctx, src.capturerObserver)
                cap.startCapture(1280, 720, 30)
                capturer = cap; videoSource = src
                localVideoTrack.value = f.createVideoTrack("v0", src).also { p.addTrack(it, listOf("s0")) }
            }
        }
        // pc is set only after the tracks are attached.
        pc = p
        return p
    }

    /** 写通话记录（prefs call_log，新的在前），再收拾 */
    private fun end() {
        appCtx?.getSharedPreferences("rain", Context.MODE_PRIVATE)?.let { prefs ->
            val old = JSONArray(prefs.getString("call_log", "[]"))
            val s = startedAt.longValue
            // Example: connected at 10:00:00 and ended at 10:02:05 gives dur 125. A call that
            // never connected stores 0 with connected false.
            val rec = JSONObject().put("peer", peerName.value).put("video", isVideo.value).put("outgoing", outgoing).put("ts", System.currentTimeMillis())
                .put("dur", if (s > 0) (System.currentTimeMillis() - s) / 1000 else 0).put("connected", s > 0).put("room", roomId.value)
            // The whole array is rewritten with the new record first.
            prefs.edit().putString("call_log", JSONArray(listOf(rec) + List(old.length()) { old.get(it) }).toString()).apply()
        }
        cleanup()
    }

    private fun cleanup() {
        // Resetting state first makes a re-entrant forceEnd return early.
        state.intValue = 0
        CallAudio.stopAll()
        candHandler.removeCallbacksAndMessages(null)
        // Each release has its own try, so one failure does not skip the rest.
        try { capturer?.stopCapture(); capturer?.dispose() } catch (_: Exception) {}
        try { pc?.close() } catch (_: Exception) {}
        try { videoSource?.dispose() } catch (_: Exception) {}
        // Only per-call objects are dropped; factory, egl, appCtx, roomId and peerName are kept.
        pc = null; capturer = null; videoSource = null; audioTrack = null
        localVideoTrack.value = null; remoteVideo.value = null
        remoteSet = false; pendingCandidates.clear(); synchronized(candBuf) { candBuf.clear() }; synchronized(seen) { seen.clear() }
        startedAt.longValue = 0L; minimized.value = false; muted.value = false; mediaBlocked.value = false
        callId = ""
    }
}
