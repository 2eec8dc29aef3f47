/*
 * Kicks a member on the IO dispatcher, shows a success toast and reloads the members; if any step
 * throws, a long toast shows the error instead.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 移除房间成员。 */
internal suspend fun removeMember(
    ctx: Context,
    roomId: String,
    userId: String,
    scope: CoroutineScope,
    members: MutableState<Map<String, String>>,
    myPL: MutableIntState
) {
    try {
        withContext(Dispatchers.IO) { kickFromRoom(roomId, userId) }
        RainToast.success(ctx, "已移出")
        // Runs only if the kick did not throw.
        reloadMembers(scope, ctx, roomId, members, myPL)
    } catch (e: Exception) {
        // A null message leaves only the prefix text.
        Toast.makeText(ctx, "移出失败：${e.message ?: ""}", Toast.LENGTH_LONG).show()
    }
}
