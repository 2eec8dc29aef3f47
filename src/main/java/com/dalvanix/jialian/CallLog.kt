package com.dalvanix.jialian

// ====== 通话记录 ======

data class CallLog(
    val peer: String,
    val video: Boolean,
    val outgoing: Boolean,
    val ts: Long,
    val dur: Long,
    val connected: Boolean,
    val room: String = ""
)
