package com.dalvanix.jialian

// 本房是否已有群名
suspend fun roomHasName(roomId: String): Boolean = Api.hasRoomName(roomId)
