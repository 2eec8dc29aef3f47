/*
 * Fetches the friend list from the social endpoint and returns its friends array, or null if that
 * field is missing.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.CoroutineScope

import org.json.JSONArray
import org.json.JSONObject

class RoomInfoFriendListFetch : suspend (CoroutineScope) -> JSONArray? {
    override suspend fun invoke(scope: CoroutineScope): JSONArray? =
        Api.social("/friend/list", JSONObject()).optJSONArray("friends")
}
