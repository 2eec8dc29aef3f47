/*
 * Manually switches a room between group and dm. It stores the manual kind, updates the matching
 * list entry's group flag, then closes the menu.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** 手动切群/单聊 */
internal class ToggleRoomKindAction(
    private val room: RoomItem,
    private val rooms: SnapshotStateList<RoomItem>,
    private val roomMenu: MutableState<RoomItem?>,
) : () -> Unit {
    override fun invoke() {
        // 新值：当前是群就改成 dm,否则改成 group
        val newKind = if (room.isGroup) "dm" else "group"
        RoomKind.setManual(room.id, newKind)
        val i = rooms.indexOfFirst { it.id == room.id }
        // If the room is no longer in the list, only the stored manual kind changes.
        if (i >= 0) {
            rooms[i] = rooms[i].copy(group = (newKind == "group"))
        }
        roomMenu.value = null
    }
}
