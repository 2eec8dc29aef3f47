/*
 * Reloads a room's member map and my own power level into Compose state, running both fetches on
 * the IO dispatcher inside one launched coroutine.
 */
package com.dalvanix.jialian

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 重新拉取群成员和我的权限等级 */
internal fun reloadMembers(scope: CoroutineScope, ctx: Context, roomId: String, members: MutableState<Map<String, String>>, myPL: MutableIntState) {
    scope.launch {
        try {
            members.value = withContext(Dispatchers.IO) { loadRoomMembers(roomId) }
            // Runs only after the members load. If either call throws, a toast shows and myPL
            // keeps its old value, while members may already be updated.
            myPL.intValue = withContext(Dispatchers.IO) { MyPowerSuspend(roomId)() }
        } catch (e: Exception) { RainToast.error(ctx, "成员加载失败") }
    }
}
