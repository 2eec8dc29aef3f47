package com.dalvanix.jialian

// Fetch room state info for a room
internal suspend fun fetchRoomState(rid: String): Triple<Boolean, Boolean, String> = Api.roomStateInfo(rid)
