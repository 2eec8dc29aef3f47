package com.dalvanix.jialian

// 房间邀请
data class RoomInvite(
    val roomId: String, val name: String, val inviter: String,
    val inviterId: String, val isDirect: Boolean
)
