/*
 * Sets a room's name via Api.setRoomName; saveRoomName calls it inside Dispatchers.IO.
 */
package com.dalvanix.jialian

fun updateRoomName(roomId: String, name: String) {
    Api.setRoomName(roomId, name)
}
