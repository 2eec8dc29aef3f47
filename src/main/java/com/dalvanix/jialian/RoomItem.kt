/*
 * A room list entry counts as a group when the group flag is set or members holds more than two
 * names, so three names count even with group false.
 */
package com.dalvanix.jialian

data class RoomItem(
    val id: String,
    val name: String,
    val preview: String,
    val ts: Long,
    val members: List<String> = emptyList(),
    val unread: Int = 0,
    val group: Boolean = false,
    val otherId: String = "",
    val memberIds: List<String> = emptyList(),
    val memberCount: Int = 0
) { val isGroup: Boolean get() = group || members.size > 2 }
