package com.dalvanix.jialian

/** 命中的一条本地消息；seq 为本地库行号 */
data class HitMsg(val eventId: String, val seq: Long, val senderId: String, val senderName: String, val text: String, val ts: Long, val msgtype: String)
