package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun forwardMessages(ctx: Context, forwards: List<ChatMsg>, target: RoomItem) {
    try {
        withContext(Dispatchers.IO) {
            // Text takes priority over url, and a message with neither is skipped. Sends run one
            // by one, so a mid-loop failure keeps earlier forwards.
            for (m in forwards) when {
                m.text.isNotBlank() -> Api.send(target.id, m.text)
                m.url.isNotBlank() -> Api.sendEvent(target.id, "m.room.message", JSONObject().put("msgtype", "m.image").put("body", "[图片]").put("url", m.url))
            }
        }
        Toast.makeText(ctx, if (forwards.size > 1) "已转发 " + forwards.size + " 条" else "已转发", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        RainToast.error(ctx, "转发失败")
    }
}
