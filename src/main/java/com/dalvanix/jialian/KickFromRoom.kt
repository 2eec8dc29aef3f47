package com.dalvanix.jialian

/** 同步踢人 */
internal fun kickFromRoom(roomId: String, userId: String) { Api.kick(roomId, userId) }
