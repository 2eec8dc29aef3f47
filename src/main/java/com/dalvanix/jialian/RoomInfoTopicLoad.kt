/*
 * Suspend callable that fetches one room's topic through Api.roomTopic, shaped to pass to
 * withContext.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope

class RoomInfoTopicLoad(private val roomId: String) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return Api.roomTopic(roomId)
    }
}
