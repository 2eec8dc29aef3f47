/*
 * Creates a group holding the peer and the friend, returning Api.createGroup's result.
 */
package com.dalvanix.jialian

private suspend fun createGroupRoom(peerFull: String, friendId: String): String =
    Api.createGroup(listOf(peerFull, Api.fullId(friendId)), "群聊")
