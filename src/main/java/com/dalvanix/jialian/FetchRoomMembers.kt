package com.dalvanix.jialian

// 获取群成员
suspend fun fetchRoomMembers(roomId:String): Map<String, String> = Api.members(roomId)
