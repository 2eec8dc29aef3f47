/*
 * Deletes a friend on the server and, only if that succeeds, clears local flags, notifies
 * listeners and runs the callback.
 */
package com.dalvanix.jialian

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteFriend(prefs: SharedPreferences, uid: String, ctx: Context, onDeleted: () -> Unit) {
    try {
        withContext(Dispatchers.IO) { friendDeleteRequest(uid) }
        prefs.edit().remove("star_$uid").remove("block_$uid").apply()
        Api.FriendBus.bump()
        RainToast.success(ctx, "已删除好友")
        onDeleted()
    } catch (e: Exception) {
        // Exceptions from the later steps also land here, and a null message leaves just the
        // prefix.
        Toast.makeText(ctx, "删除失败：${e.message.orEmpty()}", Toast.LENGTH_SHORT).show()
    }
}
