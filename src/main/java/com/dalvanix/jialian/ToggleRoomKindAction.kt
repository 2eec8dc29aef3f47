package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 手动切群/单聊 */
internal class ToggleRoomKindAction(
    private val rm: RoomItem,
    private val rooms: SnapshotStateList<RoomItem>,
    private val roomMenu: MutableState<RoomItem?>,
) : () -> Unit {
    override fun invoke() {
        val r = rm
        // 新值：当前是群就改成 dm,否则改成 group
        val newKind = if (r.isGroup) "dm" else "group"
        RoomKind.setManual(r.id, newKind)
        // Updated in place by id. If the room is no longer listed, only the manual kind is saved.
        val i = rooms.indexOfFirst { it.id == r.id }
        if (i >= 0) {
            rooms[i] = rooms[i].copy(group = (newKind == "group"))
        }
        roomMenu.value = null
    }
}
