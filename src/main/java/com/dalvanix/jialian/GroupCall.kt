/*
 * Runs a group voice or video call as a full mesh of WebRTC connections, using Matrix room
 * messages with msgtype "rain.gcall" as the signalling channel. The caller enters through start
 * and sends an invite; a callee enters through onIncoming, then accept or reject, and both sides
 * run one polling thread that passes each new event for the current callId to handleSignal.
 * handleSignal grows participants, opens one PeerConnection per peer through maybeInitiate and
 * ensurePc, and routes offer, answer and candidate messages by their "to" field. The per-peer maps
 * pcs, audioTracks, videoTracks, remoteSet and pendingCandidates all use lowercase short names as
 * keys. hangup and reject end in clearLocal, which empties those maps together; the failure and
 * remote-end paths reach it through cleanup. handleSignal does nothing until appCtx has been set.
 */
package com.dalvanix.jialian

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

// 群语音/视频通话（纯 Mesh）。
// 信令：复用 Matrix 房间 m.room.message 事件，content.msgtype="rain.gcall"（内容 {msgtype:"rain.gcall", type:..., callId:..., ...}）。
// 媒体：每个人和每一个其他成员各建一条 P2P PeerConnection（音频/视频轨），
//       以 userId 字典序较小的一方为主叫方发 offer，避免双方都建。
// 信令拉取：本地轮询 room.messages，按 event id 去重。
object GroupCall {
    /**
     * Only these three values are ever assigned to state in this object, and the UI and every
     * worker thread branch on state.intValue.
     */
    const val STATE_IDLE = 0
    const val STATE_INCOMING = 2
    const val STATE_ACTIVE = 3

    // ── Compose 状态 ──
    var state: MutableIntState = mutableIntStateOf(STATE_IDLE)
    var roomId: MutableState<String> = mutableStateOf("")          // 群房间 id
    /**
     * Worker threads capture this id when they start and stop once it changes, so a new call makes
     * the poll loop and the timeout of an older call give up.
     */
    var callId = ""                           // 当前通话 id（UUID）
    var isVideo: MutableState<Boolean> = mutableStateOf(false)       // true=视频群通话，false=语音群通话
    var minimized: MutableState<Boolean> = mutableStateOf(false)
    var muted: MutableState<Boolean> = mutableStateOf(false)
    var speaker: MutableState<Boolean> = mutableStateOf(true)
    var startedAt: MutableLongState = mutableLongStateOf(0L)

    // 群通话成员（短名小写，含我自己）
    val participants: SnapshotStateList<String> = mutableStateListOf()
    // 短名 -> 显示名（来自群成员信息）
    val names: SnapshotStateMap<String, String> = mutableStateMapOf()
    // 对端连接状态（ICE 连上为 true）
    val connectedPeers: SnapshotStateMap<String, Boolean> = mutableStateMapOf()
    // 远端视频轨
    val remoteTracks: SnapshotStateMap<String, VideoTrack> = mutableStateMapOf()
    // 本地预览轨
    var localVideoTrack: MutableState<VideoTrack?> = mutableStateOf(null)
    // 主持人（发起人）短名；主持人挂断即结束整个通话
    var hostId: MutableState<String> = mutableStateOf("")
    var hostName: MutableState<String> = mutableStateOf("")      // 主持人显示名
    var callTitle: MutableState<String> = mutableStateOf("")     // 通话标题（来自 invite.title）

    /**
     * Created on first use and never released in this object; ensureMedia passes its context to
     * the capture thread's SurfaceTextureHelper.
     */
    val egl: EglBase by lazy { EglBase.create() }

    // WebRTC
    private var factory: PeerConnectionFactory? = null
    /**
     * At most one connection per remote short name; ensurePc returns the existing one instead of
     * building a second.
     */
    private val pcs = HashMap<String, PeerConnection>()       // peer短名 -> pc
    /**
     * Every per-peer audio track is created from the single shared audioSource, so toggleMute has
     * to enable or disable each one.
     */
    private val audioTracks = HashMap<String, AudioTrack>()
    private val videoTracks = HashMap<String, VideoTrack>()
    private var audioSource: AudioSource? = null
    private var videoSource: VideoSource? = null
    private var videoCapturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null

    // 信令
    private val seenEvents = HashSet<String>()
    /**
     * clearLocal adds each finished callId here, and onIncoming refuses any invite whose callId is
     * in the set, so a re-fetched invite for a call that has already ended does not ring again.
     */
    private val endedCalls = HashSet<String>()
    /**
     * startPoll sets this flag and clearLocal lowers it; the loop checks it on each pass.
     */
    @Volatile private var polling = false
    // 已起的拉取线程数：最新的那条离开时放下 polling
    @Volatile private var pollRuns = 0
    @Volatile private var ended = false
    /**
     * Set to the same value as isVideo in start and onIncoming.
     */
    var incomingVideo = false

    fun meShort(): String {
        val me = Api.userId ?: ""
        return me.substringBefore(":").removePrefix("@").lowercase()
    }

    fun hostShort(): String = hostId.value

    /**
     * Posts to the main looper so that Compose state written from worker threads changes on the
     * main thread; a failure to post is swallowed and the change is lost.
     */
    private fun ui(r: () -> Unit) {
        try { Handler(Looper.getMainLooper()).post(r) } catch (_: Exception) {}
    }

    // ── WebRTC 初始化 ──
    private fun ensureFactory(ctx: Context) {
        // Idempotent: the factory is built once and kept, since clearLocal does not dispose it.
        if (factory != null) return
        // Set with the factory, or by an incoming invite. handleSignal does nothing until it is
        // non-null.
        appCtx = ctx.applicationContext
        // initialize must come before PeerConnectionFactory.builder, so this order is fixed.
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(ctx.applicationContext)
                .setEnableInternalTracer(false).createInitializationOptions()
        )
        // No EGL context is passed to the codec factories; the two flags turn on the Intel VP8
        // encoder and H.264 High Profile.
        val enc = DefaultVideoEncoderFactory(null, true, true)
        val dec = DefaultVideoDecoderFactory(null)
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(enc)
            .setVideoDecoderFactory(dec)
            .createPeerConnectionFactory()
    }

    private fun iceServers(): List<PeerConnection.IceServer> = listOf(
        PeerConnection.IceServer.builder("stun:${java.net.URI(Api.base).host}:3478").createIceServer(),
        PeerConnection.IceServer.builder("turn:${java.net.URI(Api.base).host}:3478?transport=udp").setUsername("<turn-username>").setPassword("<turn-password>").createIceServer()
    )

    // 发送群通话信令到房间（m.room.message，msgtype="rain.gcall"）
    private fun sendSignal(content: JSONObject) {
        // Drops the signal without any error when the call has no room or id. Otherwise it stamps
        // msgtype, callId and from onto the given object, which it modifies in place.
        val rid = roomId.value
        if (rid.isBlank() || callId.isBlank()) return
        content.put("msgtype", "rain.gcall")
        content.put("callId", callId)
        content.put("from", meShort())
        // A fallback body gives plain clients some text to show, e.g. "rain.gcall:offer".
        if (!content.has("body")) content.put("body", "rain.gcall:" + content.optString("type"))
        // The network send runs on its own thread; a failure is only logged and is not retried.
        Thread {
            try { Api.sendEvent(rid, "m.room.message", content) } catch (e: Exception) { Log.w("raingcall", "send fail " + content.optString("type") + " " + e) }
        }.start()
    }

    // 发信令到指定对端（通过 send 到房间时 to 字段区分目标；多方靠 from+to）
    fun sendTo(type: String, to: String, extra: JSONObject? = null) {
        // The message goes to the whole room, so every member receives it; for offer, answer and
        // candidate, handleSignal drops any copy whose "to" names someone else. Keys from extra
        // are copied last and can replace type or to.
        val o = JSONObject().put("type", type).put("to", to)
        extra?.let { e -> e.keys().forEach { k -> o.put(k, e.get(k)) } }
        sendSignal(o)
    }

    // ── 发起 ──
    fun start(ctx: Context, rid: String, video: Boolean) {
        if (state.intValue != STATE_IDLE) return
        // A call cannot start while Call.state is nonzero, so the two kinds of call do not run at
        // the same time.
        if (Call.state.value != 0) { RainToast.success(ctx, "正在通话中，先挂断再发起群通话"); return }
        if (state.intValue != STATE_IDLE) return
        ended = false
        // A fresh UUID per call; the poll loop ignores any event with a different callId.
        callId = UUID.randomUUID().toString()
        roomId.value = rid
        hostId.value = meShort()
        isVideo.value = video
        incomingVideo = video
        muted.value = false
        speaker.value = true
        minimized.value = false
        startedAt.longValue = System.currentTimeMillis()
        participants.clear()
        // The participant list always includes the user, so a size of 1 means nobody else is in
        // the call.
        participants.add(meShort())
        names.clear(); names[meShort()] = Api.displayName ?: meShort()
        // The state becomes ACTIVE at once on the calling thread so the UI shows the call; if
        // media setup or the invite throws, the worker thread rolls it back with cleanup.
        state.intValue = STATE_ACTIVE

        val appCtx = ctx.applicationContext
        Thread {
            try {
                // ensureMedia goes through ensureFactory, which also sets appCtx, so incoming
                // signals can be handled once polling starts.
                ensureMedia(appCtx)
                loadNames(appCtx, rid)
                // 开启免提
                applyAudio(appCtx, true)
                val members = JSONArray(); participants.forEach { members.put(it) }
                // At this point the invite lists only the caller. The room name is also stored as
                // callTitle, written from this worker thread.
                val inviteObj = JSONObject().put("type", "invite").put("video", video).put("host", meShort()).put("hostName", Api.displayName ?: meShort()).put("participants", members).put("title", Api.roomName(rid).also { callTitle.value = it })
                // The invite is sent before polling starts, so the first poll can already see
                // replies to it.
                sendSignal(inviteObj)
                // 开始收信令
                startPoll()
                // 90 秒内无人接入则结束
                scheduleHostWaitingTimeout(appCtx)
            } catch (e: Exception) {
                Log.w("raingcall", "start fail " + e)
                // Sends a leave and resets all local state, so a failed start does not leave the
                // UI stuck in ACTIVE.
                cleanup(appCtx, true)
            }
        }.start()
    }

    // ── 收到来电（被拉进群通话）──
    fun onIncoming(ctx: Context, rid: String, content: JSONObject) {
        // Invites are ignored while a group call or a Call is already in progress.
        if (state.intValue != STATE_IDLE) return
        if (Call.state.value != 0) return
        val cid = content.optString("callId")
        // Invites with no id, or with the id of a call already ended on this device, are dropped.
        if (cid.isBlank() || endedCalls.contains(cid)) return
        callId = cid
        roomId.value = rid
        // If the invite has no host field, the sender's "from" is used as the host.
        hostId.value = content.optString("host").ifBlank { content.optString("from") }
        hostName.value = content.optString("hostName").ifBlank { hostId.value }
        isVideo.value = content.optBoolean("video", false)
        incomingVideo = isVideo.value
        callTitle.value = content.optString("title", "")
        participants.clear()
        val arr = content.optJSONArray("participants")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val p = arr.optString(i).lowercase()
                if (p.isNotBlank()) { if (!participants.contains(p)) participants.add(p); if (p == meShort()) participants.remove(p) }
            }
        }
        participants.add(meShort())
        names.clear(); names[hostId.value] = hostName.value; names[meShort()] = Api.displayName ?: meShort()
        // Ringing is INCOMING, not ACTIVE: no media exists yet, handleSignal only records accepts,
        // and offers are ignored until accept.
        state.intValue = STATE_INCOMING
        minimized.value = false
        val appCtx = ctx.applicationContext
        // so the ringing poll handles the others' accept, leave and end before any call has run
        this.appCtx = appCtx
        Thread {
            try { loadNames(appCtx, rid); startPoll()
                // 开关开启时自动接受
                if (MainActivity.autoAcceptGroupCall) { try { Thread.sleep(1500) } catch (_: InterruptedException) {}; if (state.intValue == STATE_INCOMING) ui { accept(ctx) } }
            } catch (_: Exception) {}
        }.start()
    }

    // ── 接受 ──
    fun accept(ctx: Context) {
        if (state.intValue != STATE_INCOMING) return
        // The count includes ourselves. More than four means the call is full, and we reject
        // instead of joining.
        if (participants.size > 4) {
            RainToast.error(ctx, "群通话最多 4 人，当前已满")
            reject(ctx)
            return
        }
        // As in start, the state becomes ACTIVE before any media exists; a failure in the worker
        // thread resets it through cleanup.
        state.intValue = STATE_ACTIVE
        startedAt.longValue = System.currentTimeMillis()
        minimized.value = false
        val appCtx = ctx.applicationContext
        // A snapshot of the other members, taken before the thread starts; maybeInitiate offers
        // only to those whose name sorts after ours, and the others are expected to offer to us.
        val initiate = participants.filter { it != meShort() }
        if (!participants.contains(meShort())) participants.add(meShort())
        Thread {
            try {
                ensureMedia(appCtx)
                loadNames(appCtx, roomId.value)
                // 开启免提
                applyAudio(appCtx, true)
                // This does nothing if polling already started while the call was ringing.
                startPoll()
                // Sends the full participant list so other members learn of anyone they did not
                // know about; they merge it in their "accept" branch.
                val acc = JSONObject().put("type", "accept").put("video", isVideo.value).put("participants", JSONArray(participants.toList()))
                sendSignal(acc)
                // 与已知的其他成员尝试建 PC
                for (peer in initiate) maybeInitiate(appCtx, peer)
            } catch (e: Exception) { Log.w("raingcall", "accept fail " + e); cleanup(appCtx, true) }
        }.start()
    }

    // ── 拒接 ──
    fun reject(ctx: Context) {
        // Only a ringing call can be rejected.
        if (state.intValue != STATE_INCOMING) return
        val appCtx = ctx.applicationContext
        val rid = roomId.value; val cid = callId
        Thread {
            try {
                // roomId and callId were captured before clearLocal blanks them, so the message is
                // built by hand instead of through sendSignal, which reads the live fields.
                if (rid.isNotBlank() && cid.isNotBlank()) {
                    val rej = JSONObject().put("msgtype", "rain.gcall").put("type", "reject").put("callId", cid).put("from", meShort()).put("body", "rain.gcall:reject")
                    Api.sendEvent(rid, "m.room.message", rej)
                }
            } catch (_: Exception) {}
        }.start()
        // 拒接群通话：不写通话记录，只清理本地状态
        clearLocal(appCtx)
    }

    // ── 挂断/离开 ──
    fun hangup(ctx: Context) {
        if (state.intValue == STATE_IDLE) return
        // The host sends "end", which makes every other client clean up; anyone else sends
        // "leave", which removes only that person.
        val wasHost = hostId.value == meShort()
        val appCtx = ctx.applicationContext
        val wasActive = state.intValue == STATE_ACTIVE
        val durMs = if (startedAt.longValue > 0) System.currentTimeMillis() - startedAt.longValue else 0L
        // These values are captured because clearLocal, which runs just after the thread starts,
        // resets them.
        val room = roomId.value; val cid = callId; val pcount = participants.size
        Thread {
            try {
                if (room.isNotBlank() && cid.isNotBlank()) {
                    val t = if (wasHost) "end" else "leave"
                    // The body text is "rain.gcall:leave" for both "end" and "leave".
                    val m = JSONObject().put("msgtype", "rain.gcall").put("type", t).put("callId", cid).put("from", meShort()).put("body", "rain.gcall:leave")
                    Api.sendEvent(room, "m.room.message", m)
                }
            } catch (_: Exception) {}
            // 通话超过 3 秒才写通话记录
            if (wasActive && durMs > 3000L) sendRecord(appCtx, room, durMs, pcount)
        }.start()
        // Local teardown does not wait for the network send.
        clearLocal(appCtx)
    }

    /**
     * Flips the state first, then applies it to every per-peer track; ensurePc reads muted for
     * tracks created later.
     */
    fun toggleMute() { muted.value = !muted.value; audioTracks.values.forEach { it.setEnabled(!muted.value) } }
    /**
     * Sets the new speaker state through applyAudio.
     */
    fun toggleSpeaker(ctx: Context) { speaker.value = !speaker.value; applyAudio(ctx, speaker.value) }
    fun toggleMinimize() { minimized.value = !minimized.value }

    // 通话进行中再次向群成员发送 invite
    fun inviteMore(ctx: Context) {
        // Resends the invite with the current member list and the original host, so members who
        // missed or declined it can join; onIncoming ignores it on any device that is already in a
        // call.
        if (state.intValue != STATE_ACTIVE) return
        try {
            val members = JSONArray(); participants.forEach { members.put(it) }
            // If the host has no display name in names, the host's short name is used.
            val inviteObj = JSONObject().put("type", "invite").put("video", isVideo.value).put("host", hostId.value).put("hostName", names[hostId.value] ?: hostId.value).put("participants", members).put("title", callTitle.value)
            sendSignal(inviteObj)
            RainToast.success(ctx, "已再次邀请群成员")
        } catch (_: Exception) {}
    }

    /**
     * Switches to communication mode and sets the speakerphone; errors, such as a missing service,
     * are swallowed.
     */
    private fun applyAudio(ctx: Context, spk: Boolean) {
        try {
            val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            am.mode = AudioManager.MODE_IN_COMMUNICATION
            am.isSpeakerphoneOn = spk
        } catch (_: Exception) {}
    }

    /**
     * Shared teardown. It sets the state to IDLE first, which stops the poll loop at its next
     * check, then closes every connection, releases camera and audio sources, restores normal
     * audio and marks the callId as ended. It leaves names, hostId, isVideo, seenEvents and the
     * factory as they are.
     */
    private fun clearLocal(ctx: Context?) {
        state.intValue = STATE_IDLE
        minimized.value = false
        connectedPeers.clear()
        // 关所有 PC
        pcs.values.toList().forEach { try { it.close() } catch (_: Exception) {}; try { it.dispose() } catch (_: Exception) {} }
        pcs.clear(); audioTracks.clear(); videoTracks.clear(); remoteSet.clear(); pendingCandidates.clear(); remoteTracks.clear()
        // 关本地媒体
        try { videoCapturer?.stopCapture() } catch (_: Exception) {}
        try { videoCapturer?.dispose() } catch (_: Exception) {}
        videoCapturer = null
        try { textureHelper?.dispose() } catch (_: Exception) {}
        textureHelper = null
        try { videoSource?.dispose() } catch (_: Exception) {}
        videoSource = null
        try { audioSource?.dispose() } catch (_: Exception) {}
        audioSource = null
        localVideoTrack.value = null
        participants.clear()
        // 关闭免提，恢复普通音频模式
        if (ctx != null) try { val am = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager; am.isSpeakerphoneOn = false; am.mode = AudioManager.MODE_NORMAL } catch (_: Exception) {}
        // The id is recorded before it is blanked, so a later invite for this call is refused in
        // onIncoming.
        if (callId.isNotBlank()) endedCalls.add(callId)
        callId = ""
        roomId.value = ""
        // 停信令拉取（下次新通话再起）
        polling = false
    }

    /**
     * Used by failed start or accept, the host timeout, and remote "leave" or "end"; the message
     * it sends is always "leave", even for the host, and only when sendLeave is true.
     */
    private fun cleanup(ctx: Context, sendLeave: Boolean) {
        val rid = roomId.value; val cid = callId
        if (sendLeave) try {
            if (cid.isNotBlank() && rid.isNotBlank()) Thread {
                try { val m = JSONObject().put("msgtype", "rain.gcall").put("type", "leave").put("callId", cid).put("from", meShort()).put("body", "rain.gcall:leave"); Api.sendEvent(rid, "m.room.message", m) } catch (_: Exception) {}
            }.start()
        } catch (_: Exception) {}
        clearLocal(ctx)
    }

    // ── 通话记录 ──
    private fun sendRecord(ctx: Context?, rid: String, durMs: Long, count: Int) {
        // Does nothing without a context or a room.
        if (ctx == null || rid.isBlank()) return
        // Formats the duration as minutes and zero-padded seconds; e.g. 125400 ms gives sec 125,
        // so "2:05".
        val sec = (durMs / 1000).toInt()
        val m = sec / 60; val s = String.format("%02d", sec % 60)
        val body = "群通话 ${m}:${s}（${count}人）"
        try {
            Thread {
                // The record uses msgtype "rain.callrec", so the poll loop, which only reads
                // "rain.gcall", skips it.
                try { val mc = JSONObject().put("msgtype", "rain.callrec").put("body", body); Api.sendEvent(rid, "m.room.message", mc) } catch (_: Exception) {}
            }.start()
        } catch (_: Exception) {}
    }

    // 群成员名字表：短名 -> 显示名
    private fun loadNames(ctx: Context, rid: String) {
        // Builds a complete new map and swaps it in on the main thread, which replaces any names
        // that handleSignal added with putIfAbsent. On an error the old map stays.
        try {
            val mem = Api.members(rid)
            val m = HashMap<String, String>()
            // Member ids are shortened the same way as meShort; a blank display name falls back to
            // the short name.
            mem.forEach { (k, v) -> val sn = k.substringBefore(":").removePrefix("@").lowercase(); m[sn] = v.ifBlank { sn } }
            // The user's own entry prefers Api.displayName, then the room's member name, then the
            // short name.
            m[meShort()] = Api.displayName ?: m[meShort()] ?: meShort()
            ui { names.clear(); names.putAll(m) }
        } catch (_: Exception) {}
    }

    // ApplicationContext（信令处理时使用，免得一路穿参）
    internal var appCtx: Context? = null

    // ── 媒体轨就绪 ──
    private fun ensureMedia(ctx: Context) {
        // The audio source is created once. The camera starts only for video calls, and if no
        // front camera exists videoSource stays null and ensurePc adds no video track.
        ensureFactory(ctx)
        if (audioSource == null) audioSource = factory!!.createAudioSource(MediaConstraints())
        if (isVideo.value && videoSource == null) {
            try {
                val capturer = createCameraCapturer(ctx)
                if (capturer != null) {
                    val th = SurfaceTextureHelper.create("GroupCaptureThread", egl.eglBaseContext)
                    textureHelper = th
                    val src = factory!!.createVideoSource(capturer.isScreencast)
                    capturer.initialize(th, ctx, src.capturerObserver)
                    // Captures at 640×480 and 24 fps.
                    capturer.startCapture(640, 480, 24)
                    videoCapturer = capturer
                    videoSource = src
                    // The preview track is separate from the per-peer video tracks, but all of
                    // them use the same source.
                    localVideoTrack.value = factory!!.createVideoTrack("local_preview", src)
                }
            } catch (e: Exception) { Log.w("raingcall", "camera init fail " + e) }
        }
    }
    private fun createCameraCapturer(ctx: Context): CameraVideoCapturer? {
        try {
            val enumerator = Camera2Enumerator(ctx)
            // Returns the first front-facing camera; returns null if there is none or if
            // enumeration throws.
            for (name in enumerator.deviceNames) if (enumerator.isFrontFacing(name)) return enumerator.createCapturer(name, null)
            return null
        } catch (_: Exception) { return null }
    }

    // ── 建连：每个远端一条 PC ──
    private val pendingCandidates = HashMap<String, ArrayList<JSONObject>>()
    /**
     * Peers whose remote description has been set; addCandidate applies candidates directly only
     * for these.
     */
    private val remoteSet = HashSet<String>()

    private fun ensurePc(ctx: Context, peer: String): PeerConnection? {
        // Returns the existing connection for a peer; otherwise builds a new one with this peer's
        // own tracks.
        if (pcs.containsKey(peer)) return pcs[peer]
        ensureMedia(ctx)
        val rtc = PeerConnection.RTCConfiguration(iceServers()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            iceTransportsType = PeerConnection.IceTransportsType.ALL
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // Continual gathering keeps producing candidates after the first round, and each one
            // is signalled at once.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        val observer = object : PeerConnection.Observer {
            // Each local candidate is sent to this one peer as a "candidate" message; null or
            // empty candidates are skipped.
            override fun onIceCandidate(c: IceCandidate?) {
                if (c == null) return
                val sdp = c.sdp ?: ""
                if (sdp.isBlank()) return
                sendTo("candidate", peer, JSONObject().put("candidate", sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
            }
            // Only CONNECTED, FAILED and DISCONNECTED change connectedPeers; other states leave
            // the last value in place.
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {
                if (s == PeerConnection.IceConnectionState.CONNECTED) ui { connectedPeers[peer] = true }
                else if (s == PeerConnection.IceConnectionState.FAILED || s == PeerConnection.IceConnectionState.DISCONNECTED) ui { connectedPeers[peer] = false }
            }
            // onAddTrack and onTrack can both report the same receiver; both write the same key,
            // so the last write wins.
            override fun onAddTrack(rr: RtpReceiver?, ms: Array<out MediaStream>?) {
                val t = rr?.track()
                if (t is VideoTrack) ui { remoteTracks[peer] = t }
            }
            override fun onTrack(tr: RtpTransceiver?) {
                val t = tr?.receiver?.track()
                if (t is VideoTrack) ui { remoteTracks[peer] = t }
            }
            override fun onAddStream(stream: MediaStream?) {}
            override fun onRemoveStream(stream: MediaStream?) {}
            override fun onDataChannel(dataChannel: DataChannel?) {}
            override fun onRenegotiationNeeded() {}
            override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
            override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {}
        }
        // If creation fails, the method returns null before any track is made or stored.
        val pc = factory!!.createPeerConnection(rtc, observer) ?: return null
        // 音频轨
        val audioTrack = factory!!.createAudioTrack("a_" + peer, audioSource)
        audioTrack.setEnabled(!muted.value)
        audioTracks[peer] = audioTrack
        pc.addTrack(audioTrack, listOf("stream0"))
        // 视频轨（视频群通话）
        if (isVideo.value && videoSource != null) {
            val vt = factory!!.createVideoTrack("v_" + peer, videoSource)
            videoTracks[peer] = vt
            pc.addTrack(vt, listOf("stream0"))
        }
        pcs[peer] = pc
        // The peer counts as not connected until ICE reports CONNECTED.
        connectedPeers[peer] = false
        return pc
    }

    // 以字典序较小的一方为主叫方发起 offer（防双方都建 PC）
    private fun maybeInitiate(ctx: Context, peer: String) {
        // Skips the user's own name, non-members and peers that already have a connection.
        if (peer == meShort()) return
        if (!participants.contains(peer)) return
        if (pcs.containsKey(peer)) return
        val me = meShort()
        // Avoids both sides offering: with me = "alice" and peer = "bob", "alice" sorts first, so
        // alice offers and bob returns here to wait. Equal names also return.
        if (me.compareTo(peer) >= 0) return // 自己字典序大 -> 等对方 offer
        createOffer(ctx, peer)
    }

    private fun createOffer(ctx: Context, peer: String) {
        val pc = ensurePc(ctx, peer) ?: return
        val mc = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // Asks to receive video only in a video call.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", if (isVideo.value) "true" else "false"))
        }
        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(sd: SessionDescription?) {
                if (sd == null) return
                // The offer is sent as soon as setLocalDescription has been requested, without
                // waiting for its callback.
                pc.setLocalDescription(object : SdpObserver { override fun onCreateSuccess(sdp: SessionDescription?){}; override fun onSetSuccess(){}; override fun onCreateFailure(error:String?){}; override fun onSetFailure(error:String?){} }, sd)
                // Also carries the video flag, though handleSignal does not read it.
                sendTo("offer", peer, JSONObject().put("sdp", sd.description ?: "").put("video", isVideo.value))
            }
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) { Log.w("raingcall", "offer fail " + error) }
            override fun onSetFailure(error: String?) {}
        }, mc)
    }

    private fun handleOffer(ctx: Context, peer: String, sdp: String) {
        // On the answering side this is where the peer's connection is first created.
        val pc = ensurePc(ctx, peer) ?: return
        pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sd: SessionDescription?) {}
            override fun onSetSuccess() {
                remoteSet.add(peer)
                // Iterates over a copy, then clears the list, and does this before creating the
                // answer.
                pendingCandidates[peer]?.toList()?.forEach { c -> addCandidate(ctx, peer, c) }
                pendingCandidates[peer]?.clear()
                pc.createAnswer(object : SdpObserver {
                    override fun onCreateSuccess(s: SessionDescription?) {
                        if (s == null) return
                        pc.setLocalDescription(object : SdpObserver { override fun onCreateSuccess(sdp: SessionDescription?){}; override fun onSetSuccess(){}; override fun onCreateFailure(error:String?){}; override fun onSetFailure(error:String?){} }, s)
                        sendTo("answer", peer, JSONObject().put("sdp", s.description ?: ""))
                    }
                    override fun onSetSuccess() {}
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetFailure(error: String?) {}
                }, MediaConstraints())
            }
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) { Log.w("raingcall", "setRemote offer fail " + error) }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    private fun handleAnswer(peer: String, sdp: String) {
        // An answer for a peer with no connection is dropped.
        val pc = pcs[peer] ?: return
        pc.setRemoteDescription(object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            // If appCtx is null, onSetSuccess returns during the flush and the pending list is
            // kept.
            override fun onSetSuccess() { remoteSet.add(peer); pendingCandidates[peer]?.toList()?.forEach { c -> addCandidate(appCtx ?: return, peer, c) }; pendingCandidates[peer]?.clear() }
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {}
        }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
    }

    private fun addCandidate(ctx: Context, peer: String, o: JSONObject) {
        val pc = pcs[peer]
        // Queues the candidate when no connection exists yet, or when the remote description is
        // not set; the queue is replayed later.
        if (pc == null) { pendingCandidates.getOrPut(peer) { ArrayList() }.add(o); return }
        if (!remoteSet.contains(peer)) { pendingCandidates.getOrPut(peer) { ArrayList() }.add(o); return }
        // A missing sdpMLineIndex reads as 0, and a failure to add is swallowed.
        try { pc.addIceCandidate(IceCandidate(o.optString("sdpMid"), o.optInt("sdpMLineIndex"), o.optString("candidate"))) } catch (_: Exception) {}
    }

    // ── 信令拉取（轮询房间消息，按 event id 去重） ──
    private fun startPoll() {
        // Only one loop runs at a time; the loop captures the room, the call and its run number at
        // start.
        if (polling) return
        polling = true
        val rid = roomId.value; val cid = callId; val run = ++pollRuns
        Thread {
            while (polling && state.intValue != STATE_IDLE) {
                try {
                    // Stops once the call it was started for has been replaced or cleared.
                    if (roomId.value.isBlank() || callId != cid) break
                    // Polls Api.messages(rid, 40) every 2 s, so events that fall outside that
                    // batch between two polls are never seen.
                    val arr = Api.messages(rid, 40)
                    for (i in 0 until arr.length()) {
                        val m = arr.optJSONObject(i) ?: continue
                        val eid = m.optString("event_id")
                        // Events with no id or already seen are skipped.
                        if (eid.isBlank() || seenEvents.contains(eid)) continue
                        val c = m.optJSONObject("content") ?: continue
                        if (c.optString("msgtype") != "rain.gcall") continue
                        // Marked as seen before the sender and callId checks, so the user's own
                        // events and events from other calls are skipped for good.
                        seenEvents.add(eid)
                        // The sender comes from the Matrix event, not from the "from" field in the
                        // content.
                        val sender = m.optString("sender").substringBefore(":").removePrefix("@").lowercase()
                        if (sender == meShort()) continue
                        if (c.optString("callId") != callId) continue
                        handleSignal(sender, c)
                    }
                } catch (e: Exception) { Log.w("raingcall", "poll err " + e) }
                // An interrupt ends the loop.
                try { Thread.sleep(2000) } catch (_: InterruptedException) { break }
            }
            // A poll started after its call ended leaves at once; without a newer poll the flag
            // goes down with it, so the next call's startPoll starts one.
            if (pollRuns == run) polling = false
        }.start()
    }

    /**
     * Runs on the poll thread. "invite" is not handled here, and any type not listed is ignored.
     */
    private fun handleSignal(sender: String, c: JSONObject) {
        val appCtx = appCtx ?: return
        when (c.optString("type")) {
            "accept" -> {
                // 对方接受：补全参与者并尝试建 PC
                if (!participants.contains(sender)) { participants.add(sender); names.putIfAbsent(sender, sender) }
                val arr = c.optJSONArray("participants")
                // Merges the participant list the sender included with its accept.
                if (arr != null) for (i in 0 until arr.length()) { val p = arr.optString(i).lowercase(); if (p.isNotBlank() && !participants.contains(p)) { participants.add(p); names.putIfAbsent(p, p) } }
                // 还在响铃（没接听）时只记下成员，接听时再连
                if (state.intValue != STATE_ACTIVE) return
                // Tries the sender first, then every known member; maybeInitiate skips anyone
                // already connected or whose name sorts before ours.
                maybeInitiate(appCtx, sender)
                // 涉及的每个参与者都试连
                for (p in participants.filter { it != meShort() }) maybeInitiate(appCtx, p)
            }
            "reject" -> {
                // 某人拒接：忽略，不影响其他成员
            }
            "offer" -> {
                // Offers that arrive while ringing are ignored.
                if (state.intValue != STATE_ACTIVE) return
                val to = c.optString("to"); if (to.isNotBlank() && to != meShort()) return // to 定位时只取自己的
                if (!participants.contains(sender)) participants.add(sender)
                // A repeat offer is ignored once this peer's connection already has a remote
                // description.
                if (pcs.containsKey(sender) && remoteSet.contains(sender)) return
                handleOffer(appCtx, sender, c.optString("sdp"))
            }
            "answer" -> {
                val to = c.optString("to"); if (to.isNotBlank() && to != meShort()) return
                // Unlike offers, answers are taken in any state; handleAnswer drops those for
                // unknown peers.
                handleAnswer(sender, c.optString("sdp"))
            }
            "candidate" -> {
                val to = c.optString("to"); if (to.isNotBlank() && to != meShort()) return
                addCandidate(appCtx, sender, c)
            }
            "leave" -> {
                // When the user is the only one left, the call ends locally without sending a
                // leave.
                participants.remove(sender); closePeer(sender)
                if (participants.size <= 1) cleanup(appCtx, sendLeave = false) // 只剩自己
            }
            "end" -> { cleanup(appCtx, sendLeave = false) }
        }
    }

    private fun closePeer(peer: String) {
        // Removes every per-peer entry for the peer who left; its display name stays in names.
        pcs.remove(peer)?.let { try { it.close() } catch (_: Exception) {}; try { it.dispose() } catch (_: Exception) {} }
        audioTracks.remove(peer); videoTracks.remove(peer); remoteTracks.remove(peer); connectedPeers.remove(peer)
        remoteSet.remove(peer); pendingCandidates.remove(peer)
    }

    // 主持人发起后 90 秒内若仍只有自己，自动结束通话
    private fun scheduleHostWaitingTimeout(ctx: Context) {
        // After 90 s this ends the call, but only if the callId is unchanged, the call is still
        // ACTIVE, the user is the host and no one else has joined.
        val cid = callId
        Thread {
            try { Thread.sleep(90_000) } catch (_: InterruptedException) { return@Thread }
            if (callId != cid) return@Thread
            if (state.intValue == STATE_ACTIVE && participants.size <= 1 && hostId.value == meShort()) {
                Log.w("raingcall", "nobody joined in 90s, end")
                cleanup(ctx, false)
            }
        }.start()
    }

    /**
     * Counts peers whose ICE is CONNECTED, plus the user; e.g. two connected and one failed gives
     * 3.
     */
    fun connectedCount(): Int = connectedPeers.values.count { it } + 1
}
