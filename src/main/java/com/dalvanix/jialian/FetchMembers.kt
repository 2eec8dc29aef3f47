package com.dalvanix.jialian

// ============================================================
// 房间成员列表
// ============================================================
suspend fun fetchMembers(jrid: String): Map<String, String> = Api.members(jrid)
