/*
 * Sends a friend request on Dispatchers.IO, then shows a success toast; any Exception instead
 * shows a short failure toast with its message.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun sendFriendRequestAndToast(
    ctx: Context,
    target: JSONObject,
) {
    try {
        withContext(Dispatchers.IO) {
            sendFriendRequest(target)
        }
        RainToast.success(ctx, "已发送好友申请")
    } catch (e: Exception) {
        // A null message becomes empty, leaving just the prefix.
        Toast.makeText(ctx, "申请失败：${e.message ?: ""}", Toast.LENGTH_SHORT)
            .show()
    }
}
