/*
 * Requests /friend/list with an empty body; returns its friends array, or null if absent.
 */
package com.dalvanix.jialian

import org.json.JSONArray
import org.json.JSONObject

suspend fun loadFriendList(): JSONArray? {
    val r = Api.social("/friend/list", JSONObject())
    return r.optJSONArray("friends")
}
