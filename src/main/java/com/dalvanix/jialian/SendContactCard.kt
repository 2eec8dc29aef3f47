/*
 * Posts a friend's card as a rain.contact message carrying its id, name and rainId.
 */
package com.dalvanix.jialian

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

// 把好友名片以自定义消息 rain.contact 发到当前会话
suspend fun sendContactCard(roomId: String, f: Friend) {
    // Exceptions are swallowed, so callers can't tell failure from success.
    try {
        withContext(Dispatchers.IO) {
            Api.sendEvent(roomId, "m.room.message", JSONObject()
                .put("msgtype", "rain.contact").put("body", f.name)
                .put("user_id", f.id).put("display_name", f.name).put("rain_id", f.rainId))
        }
    } catch (_: Exception) {}
}
