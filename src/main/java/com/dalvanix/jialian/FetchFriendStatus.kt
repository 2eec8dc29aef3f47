/*
 * Calls Api.social at "/friend/status" with {"id": shortId} and returns the JSONObject reply.
 */
package com.dalvanix.jialian

import org.json.JSONObject

suspend fun fetchFriendStatus(shortId: String): JSONObject = Api.social(
    "/friend/status",
    JSONObject().put("id", shortId)
)
