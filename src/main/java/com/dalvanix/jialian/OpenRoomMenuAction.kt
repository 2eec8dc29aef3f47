/*
 * Opens the context menu for one room by storing that room in the shared menu state.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableState

/** 打开房间上下文菜单 */
internal class OpenRoomMenuAction(
    private val r: RoomItem,
    private val roomMenu: MutableState<RoomItem?>,
) : () -> Unit {
    override fun invoke() {
        roomMenu.value = r
    }
}
