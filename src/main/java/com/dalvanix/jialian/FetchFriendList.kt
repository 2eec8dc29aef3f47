/*
 * Fetches the friend list; null when the reply lacks a "friends" array.
 */
package com.dalvanix.jialian

import org.json.JSONArray
import org.json.JSONObject

suspend fun fetchFriendList(): JSONArray? {
    val r = Api.social("/friend/list", JSONObject())
    return r.optJSONArray("friends")
}
