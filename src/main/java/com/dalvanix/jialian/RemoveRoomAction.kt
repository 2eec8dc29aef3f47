package com.dalvanix.jialian

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * 移除房间：
 *   1. 记录 hidden_ ts (房间 ts 与本地最新消息 ts 取较大者)
 *      同时记录 clear_ ts (当前时间)
 *   2. 关闭菜单,从 rooms 列表删除
 */
internal class RemoveRoomAction(
    private val prefs: SharedPreferences,
    private val room: RoomItem,
    private val rooms: SnapshotStateList<RoomItem>,
    private val roomMenu: MutableState<RoomItem?>,
) : () -> Unit {
    override fun invoke() {
        // Taking the larger value keeps the hidden mark no earlier than any message already stored
        // locally.
        val newest = maxOf(room.ts, Store.newestTs(room.id))
        // Both keys go into one edit; apply() writes them in the background.
        prefs.edit()
            .putLong("hidden_${room.id}", newest)
            .putLong("clear_${room.id}", System.currentTimeMillis())
            .apply()
        roomMenu.value = null
        rooms.removeAll(RoomIdMatcher(room))
    }
}
