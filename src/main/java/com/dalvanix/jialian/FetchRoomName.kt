package com.dalvanix.jialian

// roomName 取自 roomStateInfo 的第三项
suspend fun fetchRoomName(roomId: String): String = Api.roomStateInfo(roomId).third
