/*
 * Clears the shared room-menu state to null, which dismisses the room context menu.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 关闭房间上下文菜单 */
internal class ClearRoomMenuAction(
    private val roomMenu: MutableState<RoomItem?>,
) : () -> Unit {
    override fun invoke() {
        roomMenu.value = null
    }
}
