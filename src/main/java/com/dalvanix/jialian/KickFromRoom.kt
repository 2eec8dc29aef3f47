package com.dalvanix.jialian

/** 同步踢人 */
internal fun kickFromRoom(roomId: String, kt: String) { Api.kick(roomId, kt) }
