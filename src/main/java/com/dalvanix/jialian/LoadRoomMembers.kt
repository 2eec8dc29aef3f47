/*
 * Fetches the member map for a room by delegating to Api.members.
 */
package com.dalvanix.jialian

fun loadRoomMembers(roomId: String): Map<String, String> {
    return Api.members(roomId)
}
