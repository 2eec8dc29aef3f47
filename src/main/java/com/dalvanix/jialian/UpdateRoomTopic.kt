/*
 * Sets a room's topic via Api.setRoomTopic; saveRoomTopic calls it inside Dispatchers.IO.
 */
package com.dalvanix.jialian

fun updateRoomTopic(roomId: String, topic: String) {
    Api.setRoomTopic(roomId, topic)
}
