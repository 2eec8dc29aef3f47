package com.dalvanix.jialian

// ============================================================
// 扫码加入房间
// ============================================================
suspend fun joinRoomFromScan(value: String): Boolean = Api.joinRoom(value)
