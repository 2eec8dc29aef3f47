package com.dalvanix.jialian

/** 给 RemoveRoomAction 用：removeAll { it.id == room.id } */
internal class RoomIdMatcher(private val room: RoomItem) : (RoomItem) -> Boolean {
    /**
     * Matches by id only, so every entry with that id matches.
     */
    override fun invoke(item: RoomItem) = item.id == room.id
}
