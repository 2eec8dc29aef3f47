/*
 * Makes a member admin by calling setUserPowerFifty on the IO dispatcher, shows a toast with the
 * outcome, then bumps plVersion, clears memberInfo and calls reloadMembers.
 */
package com.dalvanix.jialian

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun setAdminCoroutine(
    ctx: Context, roomId: String, memberId: String,
    plVersion: MutableIntState, memberInfo: MutableState<String?>,
    scope: CoroutineScope, members: MutableState<Map<String, String>>, myPL: MutableIntState
) {
    // The Boolean result only picks the toast text.
    val ok = withContext(Dispatchers.IO) { setUserPowerFifty(roomId, memberId) }
    // The toast runs after withContext has switched back to the caller's dispatcher.
    Toast.makeText(ctx, if (ok) "已设为管理员" else "操作失败", Toast.LENGTH_SHORT).show()
    // 无论成功与否都刷新成员列表
    plVersion.intValue++; memberInfo.value = null; reloadMembers(scope, ctx, roomId, members, myPL)
}
