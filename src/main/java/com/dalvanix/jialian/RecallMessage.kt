/*
 * Asks the server to redact a message, toasts the outcome, and on success swaps the local entry
 * for a recall placeholder.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun recallMessage(ctx: Context, msgs: SnapshotStateList<ChatMsg>, roomId: String, msg: ChatMsg) {
    val ok = withContext(Dispatchers.IO) { Api.redact(roomId, msg.id) }
    Toast.makeText(ctx, if (ok) "已撤回" else "撤回失败", Toast.LENGTH_SHORT).show()
    if (ok) {
        val idx = msgs.indexOfFirst { it.id == msg.id }
        // Replacing by index makes the SnapshotStateList see the change; idx -1 means the message
        // already left the list.
        if (idx >= 0) msgs[idx] = msgs[idx].copy(text = "你撤回了一条消息", mine = false, msgtype = "rain.recall")
    }
}
