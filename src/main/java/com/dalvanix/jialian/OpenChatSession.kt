/*
 * Opens a direct chat with a user: looks up the room id on the IO dispatcher, records nick as that
 * room's name, then calls onChat, or shows a short toast if any step throws.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openChatSession(
    ctx: Context,
    uid: String,
    nick: String,
    onChat: (roomId: String, title: String) -> Unit
) {
    try {
        val roomId = withContext(Dispatchers.IO) { roomIdLookup(uid) }
        Api.rememberRoomName(roomId, nick)
        onChat(roomId, nick)
    } catch (e: Exception) { Toast.makeText(ctx, "打开会话失败：${e.message ?: ""}", Toast.LENGTH_SHORT).show() }
}
