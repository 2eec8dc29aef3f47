package com.dalvanix.jialian

// Posts a 接龙 join message with the current user's display name into the room
internal suspend fun bubbleJoinNotice(roomId: String) {
    val myName = Api.displayName
    // With no display name the message is still sent, with nothing after the colon.
    Api.send(roomId, "#接龙 加入："+(myName ?: ""))
}
