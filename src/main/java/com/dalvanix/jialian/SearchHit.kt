/*
 * Bundles one search result: its kind, room, hit message and optional note.
 */
package com.dalvanix.jialian

// 搜索结果：类别、所在房间、命中的消息，extra 为文件名/名片名/日期等附注
data class SearchHit(val kind: SearchKind, val room: RoomItem, val msg: HitMsg, val extra: String = "") {
    val roomId get() = room.id
}
