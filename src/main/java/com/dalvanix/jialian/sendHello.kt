package com.dalvanix.jialian

import org.json.JSONObject

suspend fun sendHello(
    to: String,
    text: String,
) : JSONObject {
    // Sends the hello text to user "to" and returns Api.social's JSON result.
    return Api.social("/hello/send", JSONObject().put("to", to).put("text", text))
}
