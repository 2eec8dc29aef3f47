/*
 * Posts friend requests to Api.social at /friend/request with a body of from and to, where from is
 * the signed-in user's ID cut to its local part. The class form returns the server reply. The
 * MutableState form also tries to open a direct room and reports through msg and tick. The
 * JSONObject form takes to from the record's user field.
 */
package com.dalvanix.jialian

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class SendFriendRequest(private val target: String) {
    suspend operator fun invoke(): JSONObject {
        // For userId "@me:server.org", cutting at ':' and then dropping '@' yields "me".
        val me = Api.userId?.substringBefore(":")?.removePrefix("@") ?: ""
        val body = JSONObject().put("from", me).put("to", target)
        return Api.social("/friend/request", body)
    }
}

suspend fun sendFriendRequest(id: String, msg: MutableState<String>, tick: MutableIntState) {
    try {
        withContext(Dispatchers.IO) {
            // 用本机号作为 from
            val from = (Api.userId ?: "").substringBefore(":").removePrefix("@")
            Api.social("/friend/request", JSONObject().put("from", from).put("to", id))
        }
        // A room-creation failure is swallowed, so msg still reports the request as sent.
        try {
            val roomId = withContext(Dispatchers.IO) { Api.createDirect("@$id:${Api.host()}") }
            Api.rememberRoomName(roomId, id)
        } catch (_: Exception) { }
        // tick increments only after the request succeeds; any request failure instead puts the
        // exception message, or 发送失败, in msg.
        msg.value = "已向 $id 发送好友申请"; tick.intValue++
    } catch (e: Exception) { msg.value = e.message ?: "发送失败" }
}

/**
 * Unlike the other two forms, this one does not switch to Dispatchers.IO itself.
 */
suspend fun sendFriendRequest(target: JSONObject) : JSONObject {
    return Api.social(
        "/friend/request",
        JSONObject()
            .put("from", (Api.userId ?: "").substringBefore(":").removePrefix("@"))
            .put("to", target.optString("user"))
    )
}
