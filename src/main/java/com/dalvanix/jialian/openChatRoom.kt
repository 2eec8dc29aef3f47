/*
 * Gets or creates a direct room with target, stores its display name and opens the chat.
 */
package com.dalvanix.jialian

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun openChatRoom(
    name: String,
    onOpenChat: (roomId: String, name: String) -> Unit,
    ctx: android.content.Context,
    target: String
) {
    try {
        // Only room creation runs on the IO dispatcher.
        val roomId = withContext(Dispatchers.IO) {
            createRoomDirect(target)
        }
        Api.rememberRoomName(roomId, name)
        onOpenChat(roomId, name)
    } catch (e: Exception) {
        // Any exception from these steps ends in this toast. A null message adds nothing after the
        // prefix.
        Toast.makeText(ctx, "打开会话失败：" + (e.message ?: ""), Toast.LENGTH_SHORT).show()
    }
}
