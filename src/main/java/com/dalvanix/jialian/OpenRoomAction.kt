/*
 * Row click handler that passes the captured room's id and name to onOpen.
 */
package com.dalvanix.jialian

/** 点击行：用房间 id 和名称调用 onOpen */
internal class OpenRoomAction(
    private val onOpen: (roomId: String, name: String) -> Unit,
    private val r: RoomItem,
) : () -> Unit {
    override fun invoke() {
        onOpen(r.id, r.name)
    }
}
