/*
 * Stateless selector that maps a room to its id.
 */
package com.dalvanix.jialian

/** 取房间 id */
internal object RoomIdSelector : (RoomItem) -> String {
    override fun invoke(item: RoomItem) = item.id
}
