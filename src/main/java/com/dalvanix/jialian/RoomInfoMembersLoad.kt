/*
 * Suspend callable that fetches one room's member map through Api.members, shaped to pass to
 * withContext.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope

class RoomInfoMembersLoad(private val roomId: String) : suspend (CoroutineScope) -> Map<String, String> {
    override suspend fun invoke(scope: CoroutineScope): Map<String, String> {
        return Api.members(roomId)
    }
}
