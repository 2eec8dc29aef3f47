package com.dalvanix.jialian

import org.json.JSONArray

// 拉取房间最近 20 条消息
suspend fun loadListenMessages(roomId: String): JSONArray = Api.messages(roomId, 20)
