package com.dalvanix.jialian

// 搜索结果：类别、所在房间、命中的消息，extra 为文件名/名片名/日期等附注
data class SearchHit(val kind: SearchKind, val room: RoomItem, val msg: HitMsg, val extra: String = "") {
    val roomId get() = room.id
}

/** 命中的一条本地消息；seq 为本地库行号 */
data class HitMsg(val eventId: String, val seq: Long, val senderId: String, val senderName: String, val text: String, val ts: Long, val msgtype: String)
