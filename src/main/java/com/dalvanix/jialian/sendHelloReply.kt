package com.dalvanix.jialian

import org.json.JSONObject

/** 回复 from 打来的招呼 */
fun sendHelloReply(from: String, text: String): JSONObject = Api.social("/hello/reply", JSONObject().put("to", from).put("text", text))
