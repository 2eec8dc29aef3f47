/*
 * Runs a foreground Android service that keeps a long-polling sync loop with the server alive in
 * the background and turns what it finds into system notifications. onCreate creates the channels,
 * promotes the service to foreground and launches loop() once on an IO coroutine scope. Each round
 * of the loop runs throttled scans (reminders, one-to-one and group calls, mentions, hellos,
 * profile epoch, friend requests, presence), then makes one Matrix sync request whose next_batch
 * token is kept in `since` for the next round. Chat events are filtered through Notify.shouldAlert
 * and markSeen, and call signaling is handed to Call and GroupCall on the main looper. onDestroy
 * clears `running` and cancels the scope to stop the loop, and notifyLocalChange lets other code
 * cut the current long poll short.
 */
package com.dalvanix.jialian

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * 常驻后台连接服务（foreground）。
 * - 维护到服务器的 /sync 长轮询连接。
 * - 后台接收消息与来电，弹出系统通知。
 */
class SyncService : Service() {
    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * notifyLocalChange only calls disconnect when Api.polling is non-null. If the interrupted
     * request surfaces as an exception inside loop, that round's catch waits 5 s before the next
     * sync.
     */
    companion object {
        /** 本地有改动（如刚加入房间）或回前台：打断当前长轮询，循环随即再同步 */
        fun notifyLocalChange() { Api.polling?.disconnect() }
    }

    /**
     * SupervisorJob keeps one failing child from cancelling the scope. The IO dispatcher suits
     * loop, which blocks on network calls. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * lastCallScan is a field rather than a local like the other throttles because loop resets it
     * to 0 after a sync shows call signaling. That forces the next round to scan again. The
     * companion field lastCallId remembers the last offer callId handed to Call, so a second offer
     * event for the same call is not raised twice.
     */
    private var lastCallScan = 0L   // 来电轮询节流 ms
    // 最近处理过的来电 callId
    private var lastCallId = ""

    // 前台通知：静默、不弹横幅、不震动（通道 IMPORTANCE_MIN）。
    private fun createChannels() {
        // Re-creating a channel id that already exists does not reset the settings the user has
        // chosen for it. Only the v2 service channel gets its silent settings applied here, before
        // it is registered.
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // 聊天：HIGH 才能弹横幅（heads-up）
        nm.createNotificationChannel(NotificationChannel(
            "rain_msg",
            "新消息",
            NotificationManager.IMPORTANCE_HIGH))
        // 旧的前台服务通道：先删掉再重建
        try { nm.deleteNotificationChannel("rain_service") } catch (_: Exception) {}
        // The legacy id is registered again at IMPORTANCE_NONE. The ongoing notification is posted
        // to rain_service_v2, not to this channel.
        nm.createNotificationChannel(NotificationChannel("rain_service", "后台接收(旧)",
            NotificationManager.IMPORTANCE_NONE))
        val svc = NotificationChannel(
            "rain_service_v2", "后台接收",
            NotificationManager.IMPORTANCE_MIN
        )
        // Badge, sound, vibration and lights must be switched off before
        // createNotificationChannel, because once the channel exists these settings belong to the
        // user.
        svc.setShowBadge(false)
        svc.setSound(null, null)
        svc.enableVibration(false)
        svc.enableLights(false)
        nm.createNotificationChannel(svc)
    }

    /**
     * Builds a PendingIntent that brings MainActivity to the front. FLAG_IMMUTABLE is required for
     * PendingIntents on API 31 and later. Request code 0 keeps it apart from codes 1 and 2 used in
     * notifyIncomingCall.
     */
    private fun openIntent(): PendingIntent {
        val launch = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(this, 0, launch, flags)
    }

    /**
     * Builds the notification shown for startForeground id 1001. setSilent and setOnlyAlertOnce
     * keep any re-post from making a sound.
     */
    private fun buildOngoing(): Notification {
        return NotificationCompat.Builder(this, "rain_service_v2")
            .setSmallIcon(R.drawable.ic_rain_notify)
            .setContentTitle("rain")
            .setContentText("正在保持连接")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true)
            .setShowWhen(false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        createChannels()
        // startForeground can throw, for example when a start from the background is refused on
        // newer Android. The failure is only logged, and the sync loop still starts.
        try {
            // From API 34 a foreground service must pass a type that matches its manifest
            // declaration, so the three-argument overload is used there.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(1001, buildOngoing(), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
            } else {
                startForeground(1001, buildOngoing())
            }
        } catch (e: Exception) {
            Log.w("rainkeep", "startForeground fail $e")
        }
        // loop is launched only here, so each service instance runs exactly one loop.
        // onStartCommand does not start another.
        scope.launch { loop() }
    }

    /** 用户从最近任务划掉 → 安排自动补回 */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Asks KeepAlive to schedule a restart before the default handling runs.
        KeepAlive.scheduleRevive(this)
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Volatile because onDestroy writes it on the main thread while loop reads it on an IO thread.
     */
    @Volatile private var running = true

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY makes the system recreate a killed service. onCreate then runs again and
        // starts a fresh loop with `since` back at null.
        return START_STICKY
    }

    override fun onDestroy() {
        // The flag is cleared first so a loop blocked in a network call exits at its next check.
        // Cancelling the scope then makes suspended delays throw out of the loop.
        running = false
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Holds the last next_batch token. While it is null the sync request carries no since
     * parameter, so it is an initial sync. It lives only in memory.
     */
    @Volatile private var since: String? = null
    /**
     * Time the last sync returned any joined-room data. It chooses the long-poll timeout.
     */
    private var lastEventAt = 0L
    /**
     * Throttles Api.presencePing to once every 60 s.
     */
    private var lastPresence = 0L


    /**
     * Outbox is pumped once before the first round and again after every round. Every throttle
     * local starts at 0, so the first round runs every scan.
     */
    private suspend fun loop() {
        if (!running) return
        try { Outbox.pump(this) } catch (_: Exception) {}
        var lastMentionScan = 0L
        var lastHelloScan = 0L
        var lastEpochScan = 0L
        var lastReminderScan = 0L
        var lastFreqScan = 0L
        while (running) {
            try {
                val nowScan = System.currentTimeMillis()
                // Intervals are 20 s for reminders, 4 s for calls, 30 s for mentions and hellos,
                // 25 s for the epoch, 20 s for friend requests and 60 s for presence. Each round
                // blocks on a sync of up to 15–30 s, so in practice a scan runs at most once per
                // round. Each check is wrapped on its own so one failure does not skip the others.
                if (nowScan - lastReminderScan > 20_000L) {
                    lastReminderScan = nowScan
                    try { checkReminders() } catch (_: Exception) {}
                }
                // ── 每 ~4s 主动拉房间时间线找新来电
                if (nowScan - lastCallScan > 4_000L) {
                    lastCallScan = nowScan
                    try { checkIncomingCall() } catch (_: Exception) {}
                    try { checkIncomingGroupCall() } catch (_: Exception) {}
                }
                if (nowScan - lastMentionScan > 30_000L) {
                    lastMentionScan = nowScan
                    try { checkMentions() } catch (_: Exception) {}
                }
                if (nowScan - lastHelloScan > 30_000L) {
                    lastHelloScan = nowScan
                    try { checkHellos() } catch (_: Exception) {}
                }
                if (nowScan - lastEpochScan > 25_000L) {
                    lastEpochScan = nowScan
                    try { checkProfileEpoch() } catch (_: Exception) {}
                }
                if (nowScan - lastFreqScan > 20_000L) {
                    lastFreqScan = nowScan
                    try { checkFriendRequests() } catch (_: Exception) {}
                }
                val presenceNow = System.currentTimeMillis()
                if (presenceNow - lastPresence > 60_000L) {
                    lastPresence = presenceNow
                    try { Api.presencePing() } catch (_: Exception) {}
                }
                val idle = System.currentTimeMillis() - lastEventAt
                // Example: if the last room data arrived 180 s ago, idle is 180000, above 120000,
                // so the timeout is 30000 ms. Just after an event it is 15000 ms. With lastEventAt
                // still 0, the first sync uses 30000.
                val timeout = if (idle > 120_000L) 30_000 else 15_000
                val url = buildString {
                    append("/_matrix/client/v3/sync?timeout=").append(timeout)
                    val s = since
                    if (s != null) append("&since=").append(java.net.URLEncoder.encode(s, "UTF-8"))
                }
                // If the request throws, the outer catch waits 5 s. `since` stays unchanged, so
                // the next round resumes from the same position.
                val sync = Api.call("GET", url)
                val next = sync.optString("next_batch", "")
                // A missing or blank next_batch keeps the previous token.
                if (next.isNotBlank()) since = next
                val join = sync.optJSONObject("rooms")?.optJSONObject("join")
                // lastEventAt advances only when the response lists at least one joined room.
                if (join != null && join.length() > 0) lastEventAt = System.currentTimeMillis()

                // 用本次同步里最新的时间戳预置通知水位
                try {
                    // A first pass over every joined-room timeline finds the newest
                    // origin_server_ts and passes it to Notify.primeWatermark before any alert is
                    // decided. A zero result skips the call.
                    var newestTs = 0L
                    if (join != null) {
                        for (key in join.keys()) {
                            val events = join.optJSONObject(key)?.optJSONObject("timeline")
                                ?.optJSONArray("events") ?: continue
                            for (i in 0 until events.length()) {
                                val e = events.optJSONObject(i) ?: continue
                                val ts = e.optLong("origin_server_ts", 0L)
                                if (ts > newestTs) newestTs = ts
                            }
                        }
                    }
                    if (newestTs > 0L) Notify.primeWatermark(this, newestTs)
                } catch (_: Exception) {}

                var sawCall = false
                if (join != null) {
                    for (key in join.keys()) {
                        val events = join.optJSONObject(key)?.optJSONObject("timeline")
                            ?.optJSONArray("events") ?: continue
                        for (i in 0 until events.length()) {
                            val ev = events.optJSONObject(i) ?: continue
                            // Only m.room.message events from other users can raise a chat
                            // notification.
                            if (ev.optString("type") != "m.room.message") continue
                            if (ev.optString("sender") == Api.userId) continue
                            val content = ev.optJSONObject("content") ?: continue
                            val type = content.optString("msgtype")
                            // Call signaling never shows as chat text. Any msgtype starting with
                            // rain.gcall also counts as a call event.
                            if (type == "rain.call") { sawCall = true; continue }
                            if (type.startsWith("rain.gcall")) { sawCall = true; continue }
                            // Media types get a fixed label. For other types, the default "新消息"
                            // applies only when body is absent, so an empty body stays empty.
                            val body = when (type) {
                                "m.image" -> "[图片]"
                                "m.video" -> "[视频]"
                                "m.audio" -> "[语音]"
                                "m.location" -> "[位置]"
                                else -> content.optString("body", "新消息")
                            }
                            // If the room name lookup throws, the title falls back to the same
                            // default text.
                            val title = try { Api.roomNameCached(key) } catch (_: Exception) { "新消息" }
                            val ts = ev.optLong("origin_server_ts", 0L)
                            val eid = ev.optString("event_id")
                            // markSeen runs only after a notification is posted. If notifyMessage
                            // throws, the round jumps to the 5 s backoff and the event stays
                            // unmarked.
                            if (Notify.shouldAlert(this, key, ts, eid)) {
                                notifyMessage(title, body, key)
                                Notify.markSeen(this, ts, eid)
                            }
                        }
                    }
                }

                // 电话新事件立即主动扫一次
                if (sawCall) {
                    // The scans run right away. Because lastCallScan is 0, the next round scans
                    // once more as well.
                    lastCallScan = 0L
                    try { checkIncomingCall() } catch (_: Exception) {}
                    try { checkIncomingGroupCall() } catch (_: Exception) {}
                }
            } catch (_: Exception) {
                // Covers any failure in the round, including sync errors, so a broken connection
                // is retried every 5 s rather than in a tight loop.
                delay(5_000)
            }
            // The check follows the blocking sync so a service destroyed meanwhile does not pump
            // the Outbox again.
            if (!running) return
            // 每轮都推一下 outbox
            try { Outbox.pump(this) } catch (_: Exception) {}
        }
    }

    // ---- @提及 ----

    private var lastMentionEv = ""

    /** 最近处理过的群通话邀请 callId，用于去重。 */
    private var lastGroupInviteId = ""

    /** 扫群房间时间线里最新 rain.gcall invite，来了交给 GroupCall 处理并发文本通知。 */
    private fun checkIncomingGroupCall() {
        // Group invites are only picked up while both the group call and the one-to-one call are
        // idle.
        if (GroupCall.state.value != GroupCall.STATE_IDLE) return
        // 点对点电话通话中，不扫群
        if (Call.state.value != 0) return
        val rooms = try { Api.joinedRooms() } catch (_: Exception) { return }
        for (rid in rooms) {
            // Only the last 8 events of each room are read. The scan walks the array from its end
            // backwards.
            val evs = try { Api.messages(rid, 8) } catch (_: Exception) { continue }
            // 从最新向旧扫，只关心 invite
            for (i in evs.length() - 1 downTo 0) {
                val ev = evs.optJSONObject(i) ?: continue
                if (ev.optString("sender") == Api.userId) continue
                val cc = ev.optJSONObject("content") ?: continue
                if (cc.optString("msgtype") != "rain.gcall") continue
                if (cc.optString("type") != "invite") continue
                val ts = ev.optLong("origin_server_ts", 0L)
                // Example: an invite whose ts is 100 s old fails the 90 s window and is skipped. A
                // missing ts is skipped as well.
                if (ts <= 0L) continue
                // 超过 90s 视同已错过
                if (System.currentTimeMillis() - ts > 90_000L) continue
                val callId = cc.optString("callId")
                if (callId.isBlank() || callId == lastGroupInviteId) continue
                // The id is recorded before GroupCall.onIncoming runs, so a throw there does not
                // cause the same invite to be raised again.
                lastGroupInviteId = callId
                GroupCall.onIncoming(this, rid, cc)
                // 同时发文本通知
                val hostRaw = cc.optString("hostName").ifBlank { cc.optString("host").ifBlank { "群成员" } }
                try {
                    notifyMessage("$hostRaw 邀请你加入群通话", cc.optString("title","群通话"), rid)
                } catch (_: Exception) {}
                // The scan stops after the first accepted invite, so at most one group call is
                // raised per scan.
                return
            }
        }
    }

    /** 扫通话信令，有新来电交给 Call 处理并发来电通知。 */
    private fun checkIncomingCall() {
        // 1. 最长 60s 仍未接 → 超时弃
        if (Call.ringElapsedMs() > 60_000L) {
            // Acts as a watchdog: a call that has rung for more than 60 s is ended, and that round
            // skips the scan.
            Log.w("raincall", "ring timeout (service watchdog), forceEnd")
            try { Call.forceEnd() } catch (_: Exception) {}
            return
        }
        // With no logged-in user id there is nothing to compare senders against, so the scan ends.
        val myId = Api.userId ?: return
        val rooms = try { Api.joinedRooms() } catch (e: Exception) { Log.w("raincall","joinedRooms fail $e"); return }
        Log.w("raincall", "scan rooms=${rooms.size} state=${Call.state.value}")
        for (rid in rooms) {
            val evs = try { Api.messages(rid, 40) } catch (e: Exception) { Log.w("raincall","messages fail $e"); continue }
            // Reads up to 40 events per room in array order.
            for (i in 0 until evs.length()) {
                val ev = evs.optJSONObject(i) ?: continue
                if (ev.optString("sender") == myId) continue
                val c = ev.optJSONObject("content") ?: continue
                if (c.optString("msgtype") != "rain.call") continue
                val evtId = ev.optString("event_id", "")
                // 去重：一次来电/挂断 event 只处理一次
                if (!CallDedupe.mark(evtId)) continue
                val t = c.optString("type")
                val cid = c.optString("callId")
                // A missing origin_server_ts gives an age of the whole epoch, which only shows up
                // in the log.
                val ageSec = (System.currentTimeMillis() - ev.optLong("origin_server_ts", 0L)) / 1000
                Log.w("rainscan", "seen type=$t cid=$cid age=${ageSec}s state=${Call.state.value} cur=${Call.currentCallId()}")
                // 对端挂断/撤销/拒绝：本机还在通话 → 立即结束
                if (t == "cancel" || t == "hangup" || t == "reject") {
                    val ts = ev.optLong("origin_server_ts", 0L)
                    val evCid = c.optString("callId")
                    val curCid = Call.currentCallId()
                    // A blank call id on either side counts as a match. For example, a hangup with
                    // no callId ends whatever call is active.
                    val match = evCid.isBlank() || curCid.isBlank() || evCid == curCid
                    // The end signal is acted on only when it is under 20 s old and Call.state is
                    // non-zero. forceEnd is posted to the main looper, and the scan ends.
                    if (System.currentTimeMillis() - ts < 20_000L && Call.state.value != 0 && match) {
                        Log.w("raincall", "peer hangup in scanner, forceEnd")
                        android.os.Handler(android.os.Looper.getMainLooper()).post {
                            try { Call.forceEnd(false) } catch (_: Exception) {}
                        }
                        return
                    }
                    continue
                }
                // Signal types other than offer and the end types are ignored here.
                if (t != "offer") continue
                val ts = ev.optLong("origin_server_ts", 0L)
                if (System.currentTimeMillis() - ts > 20_000L) continue
                val callId = c.optString("callId")
                // Reduces a sender such as "@u1:host" to "u1".
                val peer = ev.optString("sender").substringBefore(":").removePrefix("@")
                // 本机正忙 → 回 busy 并自留未接记录，绝不覆盖当前通话
                if (Call.state.value != 0 || GroupCall.state.value != GroupCall.STATE_IDLE) {
                    rejectBusy(rid, c, peer, callId)
                    return
                }
                Log.w("raincall", "found offer cid=${callId.takeLast(6)} last=${lastCallId.takeLast(6)} age=${System.currentTimeMillis()-ts}")
                // 首次发现这通 offer 才处理
                if (callId != lastCallId) {
                    lastCallId = callId
                    // 取房间名，失败用对方 ID
                    val roomName = try { Api.roomName(rid) } catch (_: Exception) { peer }
                    // Call.onIncomingOffer runs on the main looper. The notification is posted at
                    // once from the scanning thread.
                    android.os.Handler(android.os.Looper.getMainLooper()).post {
                        Call.onIncomingOffer(this, rid, roomName.ifBlank { peer }, c.optString("sdp"), c.optBoolean("video"), callId)
                    }
                    notifyIncomingCall(peer, c.optBoolean("video"))
                    return
                }
            }
        }
    }

    /** 本机正忙（已在点对点或群通话中），对来电自动回 busy 告知对方、绝不弹接听 UI */
    private fun rejectBusy(rid: String, c: JSONObject, peer: String, cid: String) {
        // The two sends run on a separate thread, each in its own try. The call record is still
        // sent if the busy signal fails.
        Thread {
            try {
                val sig = JSONObject().put("msgtype", "rain.call")
                    .put("type", "busy").put("callId", cid)
                    .put("body", "rain.call:busy").put("from", Api.userId ?: "").toString()
                Api.sendRaw(this@SyncService, rid, sig)
            } catch (_: Exception) {}
            // 同时自留一条未接记录，谁打来都能在通话记录里看到
            try {
                val rec = JSONObject().put("msgtype", "rain.callrec")
                    .put("body", "忙线未接听").put("state", "busy")
                    .put("video", c.optBoolean("video")).toString()
                Api.sendRaw(this@SyncService, rid, rec)
            } catch (_: Exception) {}
        }.start()
        // 顶一个轻提示
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try { android.widget.Toast.makeText(this, "正在通话中，已拒绝 $peer 的来电", android.widget.Toast.LENGTH_SHORT).show() } catch (_: Exception) {}
        }
        // App 在后台：发一条常规通知自留记录
        if (!MainActivity.appVisible) {
            try {
                Notify.ensureChannels(this)
                notifyMessage("$peer 忙线未接听", "你正在通话中，已拒绝新来电", rid)
            } catch (_: Exception) {}
        }
    }
    // ---- 来电通知（全屏，仅后台） ----

    private fun notifyIncomingCall(peer: String, video: Boolean) {
        // No notification is posted while the app is visible.
        if (MainActivity.appVisible) return
        val open = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        PendingIntent.getActivity(this, 1, open, piFlags)
        // The rain_call channel is created by Notify, not by createChannels, so it is ensured
        // before posting.
        try { Notify.ensureChannels(this) } catch (_: Exception) {}
        // 点通知直接开 CallActivity 接电话 UI
        val callOpen = Intent(this, CallActivity::class.java).apply {
            // SINGLE_TOP+CLEAR_TOP 复用旧实例
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        // Request code 2 keeps this PendingIntent apart from the ones with codes 0 and 1.
        val callPi = PendingIntent.getActivity(this, 2, callOpen,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val b = NotificationCompat.Builder(this, "rain_call")
            .setSmallIcon(R.drawable.ic_rain_notify)
            .setContentTitle("$peer 来电")
            .setContentText(if (video) "邀请你视频通话" else "邀请你语音通话")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setOngoing(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(callPi)
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // From API 34 a full-screen intent needs permission, checked with canUseFullScreenIntent,
        // and a throw counts as denied. Older versions always allow it.
        val canFullScreen = if (Build.VERSION.SDK_INT >= 34)
            try { nm.canUseFullScreenIntent() } catch (_: Exception) { false }
        else true
        if (canFullScreen) b.setFullScreenIntent(callPi, true)
        // The fixed id 9001 makes a newer incoming call replace the previous call notification.
        nm.notify(9001, b.build())
    }

    // ---- 消息通知 ----

    private fun notifyMessage(title: String, body: String, roomId: String = "") {
        // A default empty roomId is used for notifications not tied to a room.
        Notify.summary(this, title, body, roomId)
    }

    /** 扫好友申请（/friend/requests），有新的弹"新的好友"。 */
    private fun checkFriendRequests() {
        val prefs = getSharedPreferences("rain", MODE_PRIVATE)
        val myId = (Api.userId ?: "").substringBefore(":").removePrefix("@")
        if (myId.isBlank()) return
        // freq_seen_id is a high-water mark. Example: with seen 5 and items 4, 6, 7, only 6 and 7
        // notify, and 7 is stored.
        val seenMax = prefs.getInt("freq_seen_id", 0)
        // Any failure of the request ends the scan silently until the next interval.
        val r = try { Api.social("/friend/requests", JSONObject().put("id", myId)) } catch (e: Exception) { return }
        val arr = r.optJSONArray("items") ?: return
        var newMax = seenMax
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            val id = it.optInt("id", 0)
            if (id <= seenMax) continue
            if (id > newMax) newMax = id
            // The name falls back from nickname to from, then to a fixed label.
            val nick = it.optString("nickname", it.optString("from", "有人"))
            val hello = it.optString("hello", "")
            Notify.summary(this, "新的好友", "$nick 请求添加你为好友${if (hello.isNotBlank()) "：$hello" else ""}")
        }
        // The preference is written only when the mark moved up.
        if (newMax > seenMax) prefs.edit().putInt("freq_seen_id", newMax).apply()
    }

    /** 个人资料 epoch 变了就清头像缓存并通知刷新。 */
    private fun checkProfileEpoch() {
        val prefs = getSharedPreferences("rain", MODE_PRIVATE)
        // -1 marks an epoch never stored. A negative server value counts as unavailable.
        val last = prefs.getInt("profile_epoch", -1)
        val ep = Api.profileEpoch()
        if (ep < 0) return
        if (last != ep) {
            prefs.edit().putInt("profile_epoch", ep).apply()
            // The first epoch seen is only stored. Example: a stored 3 and a new 4 store 4, clear
            // the avatar cache and bump both buses.
            if (last >= 0) {
                Api.clearAvatarCache()
                Api.AvatarBus.bump()
                Api.CoverBus.bump()
                Log.w("rainavatar", "epoch changed ${last} -> $ep, cache cleared")
            }
        }
    }

    /** 扫"附近的人"打招呼：后台情况下有新的就弹通知。App 前台时不打扰。 */
    private fun checkHellos() {
        // While the app is visible the mark is not advanced. Hellos still pending can be notified
        // after the app goes to the background.
        if (MainActivity.appVisible) return
        val prefs = getSharedPreferences("rain", MODE_PRIVATE)
        val seenMax = prefs.getLong("hello_seen", 0L)
        val r = try { Api.social("/hello/list", JSONObject()) } catch (e: Exception) { return }
        val arr = r.optJSONArray("items") ?: return
        var newMax = seenMax
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            // Only incoming hellos still in the pending state count, and their ts serves as the
            // high-water mark.
            if (it.optString("dir") != "in" || it.optString("status") != "pending") continue
            val ts = it.optLong("ts", 0L)
            if (ts <= seenMax) continue
            if (ts > newMax) newMax = ts
            val nick = it.optString("nick", "有人")
            val text = it.optString("text", "")
            Notify.summary(this, "附近的人", "$nick 向你打招呼：$text")
        }
        if (newMax > seenMax) {
            prefs.edit().putLong("hello_seen", newMax).apply()
            // Notify is also told about the newest ts.
            try { Notify.markSeen(this, newMax) } catch (_: Exception) {}
        }
    }

    /** 检查本地保存的提醒，到期的弹通知并移除。 */
    private fun checkReminders() {
        val prefs = getSharedPreferences("rain", MODE_PRIVATE)
        // Reminders are stored as a JSON array string. A missing value reads as empty, and
        // malformed JSON leaves the list untouched.
        val raw = prefs.getString("reminders", "[]") ?: "[]"
        val arr = try { org.json.JSONArray(raw) } catch (_: Exception) { return }
        if (arr.length() == 0) return
        val now = System.currentTimeMillis()
        val kept = org.json.JSONArray()
        var fired = false
        for (i in 0 until arr.length()) {
            val it = arr.optJSONObject(i) ?: continue
            // A missing due reads as 0, so that entry fires on the next check. Example: with due ≤
            // now it is notified and dropped.
            if (it.optLong("due") <= now) {
                fired = true
                try {
                    val text = it.optString("text", "").ifBlank { "你设置了一条提醒" }
                    Notify.summary(this, "消息提醒", text)
                } catch (_: Exception) {}
            } else {
                kept.put(it)
            }
        }
        // The list is rewritten only when something fired. Non-object entries disappear at that
        // point.
        if (fired) prefs.edit().putString("reminders", kept.toString()).apply()
    }

    /** 扫群消息里有没有 @ 到我的（或 @all）。
     *  同消息 event_id 去重，避免被多次拉到。 */
    private fun checkMentions() {
        val me = Api.userId ?: return
        val myLocalpart = me.substringBefore(":").removePrefix("@")
        val rooms = try { Api.joinedRooms() } catch (_: Exception) { return }
        for (rid in rooms) {
            // Reads the last 10 events of each room.
            val evs = try { Api.messages(rid, 10) } catch (_: Exception) { continue }

            for (i in 0 until evs.length()) {
                val ev = evs.optJSONObject(i) ?: continue
                // Own events are never mention candidates. They are only checked for an answer on
                // another device to the current call while Call.state is 2, and a match stops the
                // whole scan.
                if (ev.optString("sender") == me) {
                    // 本账号在别的设备发出了同一 callId 的 answer → 本机这通已在别处接听
                    val c = ev.optJSONObject("content")
                    val cur = Call.currentCallId()
                    if (c != null && c.optString("msgtype") == "rain.call" && c.optString("type") == "answer"
                            && Call.state.value == 2 && cur.isNotBlank()
                            && c.optString("callId") == cur) {
                        Log.w("raincall","own answer → answered elsewhere")
                        android.os.Handler(android.os.Looper.getMainLooper()).post { Call.answeredElsewhere(this) }
                        return
                    }
                    continue
                }
                val c = ev.optJSONObject("content") ?: continue
                // rain_mentions holds localparts or "@all".
                val mentions = c.optJSONArray("rain_mentions") ?: continue
                var hit = false
                for (k in 0 until mentions.length()) {
                    val m = mentions.optString(k)
                    if (m == myLocalpart || m == "@all") { hit = true; break }
                }
                if (!hit) continue
                val evid = ev.optString("event_id")
                // Only the last mention event id is remembered.
                if (evid == lastMentionEv) continue
                lastMentionEv = evid
                val ts = ev.optLong("origin_server_ts", 0L)
                // The mention alert is decided from room and ts only, without an event id.
                if (!Notify.shouldAlert(this, rid, ts)) continue
                val who = ev.optString("sender").substringBefore(":").removePrefix("@")
                try {
                    notifyMessage("$who 在群里@了你", c.optString("body", ""), rid)
                    Notify.markSeen(this, ts)
                } catch (_: Exception) {}
                // The scan stops after the first mention notification, so each scan posts at most
                // one.
                return
            }
        }
    }
}
