package com.dalvanix.jialian

import org.json.JSONObject

suspend fun sendFriendRequest(o: JSONObject) : JSONObject {
    return Api.social(
        "/friend/request",
        JSONObject()
            .put("from", (Api.userId ?: "").substringBefore(":").removePrefix("@"))
            .put("to", o.optString("user"))
    )
}
