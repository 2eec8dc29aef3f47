package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.mutableIntStateOf

// Stands in for the one-to-one call object until issue 13 writes it (org.webrtc): only the members
// SyncService, loadChatMessages and the friend page use. The properties hold the idle values; nothing can start a call yet.
object Call {
    /** 0 空闲，1 呼叫/响铃中，2 通话中 */
    val state = mutableIntStateOf(0)

    fun currentCallId(): String = ""

    fun ringElapsedMs(): Long = 0L

    fun forceEnd(signal: Boolean = true): Unit = TODO("13")

    fun onIncomingOffer(ctx: Context, roomId: String, peerName: String, sdp: String, video: Boolean, callId: String): Unit = TODO("13")

    fun answeredElsewhere(ctx: Context): Unit = TODO("13")

    fun start(ctx: Context, roomId: String, peerName: String, isVideo: Boolean): Unit = TODO("13")

    fun onSignal(ctx: Context, roomId: String, c: org.json.JSONObject, name: String, eventId: String, ts: Long): Unit = TODO("13")
}
