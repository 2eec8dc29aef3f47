package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun forwardMessages(ctx: Context, forwards: List<ChatMsg>, target: RoomItem) {
    try {
        withContext(Dispatchers.IO) {
            // An image goes with its url (its text is only the "图片" body), anything else with
            // text as text, and a message with neither is skipped. Sends run one by one, so a
            // mid-loop failure keeps earlier forwards.
            for (m in forwards) when {
                m.msgtype == "m.image" && m.url.isNotBlank() -> Api.sendEvent(target.id, "m.room.message", JSONObject().put("msgtype", "m.image").put("body", "[图片]").put("url", m.url))
                m.text.isNotBlank() -> Api.send(target.id, m.text)
            }
        }
        Toast.makeText(ctx, if (forwards.size > 1) "已转发 " + forwards.size + " 条" else "已转发", Toast.LENGTH_SHORT).show()
    } catch (_: Exception) {
        RainToast.error(ctx, "转发失败")
    }
}
