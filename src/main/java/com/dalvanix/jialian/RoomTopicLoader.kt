package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope

/** Coroutine body that fetches the topic of [roomId] via
 *  `Api.roomTopic`. */
private class RoomTopicLoader(private val roomId: String) : suspend (CoroutineScope) -> String {
    /**
     * Returns Api.roomTopic's result for roomId as is; any exception propagates to the caller.
     */
    override suspend fun invoke(scope: CoroutineScope): String = Api.roomTopic(roomId)
}
