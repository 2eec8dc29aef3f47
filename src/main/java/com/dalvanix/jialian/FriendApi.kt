/*
 * Invite calls post JSON on IO through one helper and return text.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 邀请码接口（/invite/mine、/invite/create）：返回服务器的 JSON 原文，出错时返回错误文本 */
object FriendApi {
    suspend fun myInvites(myId: String): String = post("/invite/mine", JSONObject().put("id", myId))

    suspend fun generateInvite(myId: String, count: Int): String = post("/invite/create", JSONObject().put("id", myId).put("count", count))

    /**
     * Any exception becomes its message, or an empty string, so an error arrives as ordinary text.
     */
    private suspend fun post(path: String, body: JSONObject) =
        withContext(Dispatchers.IO) { runCatching { api(path, body).toString() }.getOrElse { it.message.orEmpty() } }
}
