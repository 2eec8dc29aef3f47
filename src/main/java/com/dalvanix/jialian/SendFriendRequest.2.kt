package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun sendFriendRequest(id: String, msg: MutableState<String>, tick: MutableIntState) {
    try {
        withContext(Dispatchers.IO) {
            // 用本机号作为 from
            val from = (Api.userId ?: "").substringBefore(":").removePrefix("@")
            Api.social("/friend/request", JSONObject().put("from", from).put("to", id))
        }
        // Creating the direct room is best effort; if it fails, the request still counts as sent.
        try {
            val roomId = withContext(Dispatchers.IO) { Api.createDirect("@$id:${Api.host()}") }
            Api.rememberRoomName(roomId, id)
        } catch (_: Exception) { }
        msg.value = "已向 $id 发送好友申请"; tick.intValue++
    } catch (e: Exception) { msg.value = e.message ?: "发送失败" }
}
