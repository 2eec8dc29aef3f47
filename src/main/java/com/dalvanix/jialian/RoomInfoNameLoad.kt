/*
 * Suspend callable that fetches one room's name through Api.roomName, shaped to pass to
 * withContext.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope

class RoomInfoNameLoad(private val roomId: String) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        return Api.roomName(roomId)
    }
}
