package com.dalvanix.jialian

// ============================================================
// 房间成员列表
// ============================================================
suspend fun fetchMembers(roomId: String): Map<String, String> = Api.members(roomId)
