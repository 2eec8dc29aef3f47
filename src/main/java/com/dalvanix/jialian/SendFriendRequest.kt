package com.dalvanix.jialian

import org.json.JSONObject

class SendFriendRequest(private val target: String) {
    suspend operator fun invoke(): JSONObject {
        // Sends only the bare name, e.g. "@alice:host" becomes "alice".
        val me = Api.userId?.substringBefore(":")?.removePrefix("@") ?: ""
        val body = JSONObject().put("from", me).put("to", target)
        return Api.social("/friend/request", body)
    }
}
